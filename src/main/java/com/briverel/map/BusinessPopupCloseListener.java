/*
 * Close-button handler that hides the business overlay's popup through its hidePopup method.
 */
package com.briverel.map;

import android.view.View;

class BusinessPopupCloseListener implements View.OnClickListener
{
	final BusinessOverlay overlay;
	
	BusinessPopupCloseListener(BusinessOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClick(View v)
	{
		overlay.hidePopup();
	}
}

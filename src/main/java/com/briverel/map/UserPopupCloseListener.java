/*
 * Close-button handler that hides the user overlay's popup through hidePopup.
 */
package com.briverel.map;

import android.view.View;

class UserPopupCloseListener implements View.OnClickListener
{
	final UserOverlay overlay;
	
	UserPopupCloseListener(UserOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClick(View v)
	{
		overlay.hidePopup();
	}
}

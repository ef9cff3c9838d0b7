/*
 * Click handler for the business popup body that dials the phone number of the business currently
 * selected in the given overlay.
 */
package com.briverel.map;

import android.view.View;

import com.briverel.utils.CommonUtils;

class BusinessCallClickListener implements View.OnClickListener
{
	final BusinessOverlay overlay;
	
	BusinessCallClickListener(BusinessOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClick(View v)
	{
		CommonUtils.callPhone(overlay.context, overlay.selected.getPhone());
	}
}

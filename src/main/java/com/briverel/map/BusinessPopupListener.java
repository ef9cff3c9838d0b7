/*
 * Popup click callback for the business overlay; its body is empty, so popup clicks are ignored
 * here.
 */
package com.briverel.map;

import com.baidu.mapapi.map.PopupClickListener;

class BusinessPopupListener implements PopupClickListener
{
	final BusinessOverlay overlay;
	
	BusinessPopupListener(BusinessOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClickedPopup(int arg0)
	{
		
	}
}

/*
 * Popup click callback for the user overlay; its body is empty, so popup clicks are ignored here.
 */
package com.briverel.map;

import com.baidu.mapapi.map.PopupClickListener;

class UserPopupListener implements PopupClickListener
{
	final UserOverlay overlay;
	
	UserPopupListener(UserOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClickedPopup(int arg0)
	{
		
	}
}

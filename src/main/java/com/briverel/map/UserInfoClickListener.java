/*
 * Popup-body click handler that opens the user info screen for the overlay's selected user,
 * passing nickname and username as extras. It then hides the popup and redraws the map so the
 * popup disappears.
 */
package com.briverel.map;

import android.content.Intent;
import android.view.View;

import com.briverel.ui.UserInfoActivity;

class UserInfoClickListener implements View.OnClickListener
{
	final UserOverlay overlay;
	
	UserInfoClickListener(UserOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent=new Intent(overlay.context, UserInfoActivity.class);
		intent.putExtra("nickname", overlay.selectedUser.getNickname());
		intent.putExtra("username", overlay.selectedUser.getUsername());
		overlay.context.startActivity(intent);
		overlay.popup.hidePop();
		overlay.mapView.refresh();
	}
}

/*
 * Handles taps on a line row in the user popup. It reads the line id from the row's view holder
 * and passes it as the extra "id". Role 2 opens the car-owner detail screen; any other role opens
 * the passenger detail screen.
 */
package com.briverel.map;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.briverel.ui.CarownerDetailActivity;
import com.briverel.ui.PassengerDetailActivity;
import com.briverel.ui.adapter.MapPopListAdapter;

class UserLineItemClickListener implements AdapterView.OnItemClickListener
{
	final UserOverlay overlay;
	
	UserLineItemClickListener(UserOverlay _overlay)
	{
		overlay=_overlay;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Relies on the list adapter storing a MapPopListAdapter.ViewHolder as each row's tag.
		MapPopListAdapter.ViewHolder viewHolder=(MapPopListAdapter.ViewHolder)view.getTag();
		Intent intent=new Intent();
		intent.putExtra("id", viewHolder.lineId);
		if(overlay.selectedUser.getRole()==2)
		{
			intent.setClass(overlay.context, CarownerDetailActivity.class);
		}
		else
		{
			intent.setClass(overlay.context, PassengerDetailActivity.class);
		}
		overlay.context.startActivity(intent);
	}
}

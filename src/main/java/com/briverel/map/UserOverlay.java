/*
 * Shows nearby users as markers on a Baidu map, choosing each marker's picture from role and sex.
 * On a tap it opens a popup about that user and loads the user's lines in the background. The
 * constructor and setData keep users and overlayItems in step, index for index, so onTap can take
 * the user at the tapped item's index. onTap fills the popup through updatePopup, then starts
 * LoadLinesTask, whose result showLines displays only if the same user is still selected. The
 * listener classes in this package read selectedUser, context, mapView and popup directly.
 */
package com.briverel.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.NearUser;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.adapter.MapPopListAdapter;
import com.briverel.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserOverlay extends ItemizedOverlay<OverlayItem>
{
	/**
	 * Written by onTap on the UI thread, and compared by identity in showLines to drop results
	 * meant for an earlier selection.
	 */
	NearUser selectedUser=null;
	Context context;
	private TextView contentView;
	private TextView titleView;
	private ProgressBar progressBar;
	private ListView listView;
	MapView mapView;
	PopupOverlay popup;
	private View popupView;
	private List<NearUser> users;
	private List<OverlayItem> overlayItems;
	private ImageView headView;
	private ImageButton closeButton;
	
	void reset()
	{
		
	}
	
	public UserOverlay(Drawable marker, MapView mapView,Context context,List<NearUser> users)
	{
		super(marker, mapView);
		
		this.context=context;
		this.mapView=mapView;
		this.users=users;
		List<OverlayItem> items=new ArrayList<OverlayItem>();
		
		for (NearUser nearUser:users)
		{
			int longitude=(int)(nearUser.getLongitude()*1e6);
			int latitude=(int)(nearUser.getLatitude()*1e6);
			GeoPoint geoPoint=new GeoPoint(latitude, longitude);
			OverlayItem item=new OverlayItem(geoPoint, nearUser.getNickname(), nearUser.getUsername());
			
			// Role 2 gets a car marker and role 1 a person marker, each female for sex 0 and male
			// otherwise; any other role keeps the overlay's default marker.
			if(nearUser.getRole()==2)
			{
				if(nearUser.getSex()==0)
				{
					item.setMarker(context.getResources().getDrawable(R.drawable.map_user_car_female));
				}
				else
				{
					item.setMarker(context.getResources().getDrawable(R.drawable.map_user_car_male));
				}
			}
			else if(nearUser.getRole()==1)
			{
				if(nearUser.getSex()==0)
				{
					item.setMarker(context.getResources().getDrawable(R.drawable.map_user_female));
				}
				else
				{
					item.setMarker(context.getResources().getDrawable(R.drawable.map_user_male));
				}
			}
			item.setAnchor(0.5f, 1f);
			items.add(item);
		}
		
		addItem(items);
		
		overlayItems=items;
		popup=new PopupOverlay(mapView, new UserPopupListener(this));
	}
	
	/**
	 * Adds a marker at each user's place (getPoiList sends the places of the users of the other
	 * role), with that user for the popup at the same index.
	 */
	public void setData(List<UserPoi> pois)
	{
		List<OverlayItem> items=new ArrayList<OverlayItem>();
		for (UserPoi poi:pois)
		{
			GeoPoint geoPoint=new GeoPoint((int)(poi.getBdLatitude()*1e6), (int)(poi.getBdLongitude()*1e6));
			OverlayItem item=new OverlayItem(geoPoint, poi.getAddress(), poi.getUsername());
			item.setAnchor(0.5f, 1f);
			items.add(item);
			NearUser user=new NearUser();
			user.setUsername(poi.getUsername());
			// The place carries no nickname, so the username also serves as the popup title.
			user.setNickname(poi.getUsername());
			// Each added user takes the role opposite the signed-in user: a signed-in role of 2
			// gives 1, and any other role gives 2.
			user.setRole(App.getUser().getRole()==2?1:2);
			user.setLatitude(poi.getBdLatitude());
			user.setLongitude(poi.getBdLongitude());
			// This appends to the very list handed to the constructor, so the caller's list grows
			// too.
			users.add(user);
		}
		addItem(items);
		// Appending in the same order as users keeps the index match that onTap depends on.
		overlayItems.addAll(items);
	}
	
	public void hidePopup()
	{
		popup.hidePop();
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView arg1)
	{
		return false;
	}
	
	void updatePopup()
	{
		if(popupView==null)
		{
			// The views are inflated once and reused; context must be an Activity, or this cast
			// throws.
			LayoutInflater inflater=((Activity)context).getLayoutInflater();
			popupView=inflater.inflate(R.layout.map_pop_user, null);
			titleView=(TextView)popupView.findViewById(R.id.map_pop_list_view_title);
			progressBar=(ProgressBar)popupView.findViewById(R.id.map_pop_progress);
			listView=(ListView)popupView.findViewById(R.id.map_pop_list_view_listview);
			contentView=(TextView)popupView.findViewById(R.id.map_pop_txt_content);
			closeButton=(ImageButton)popupView.findViewById(R.id.map_pop_close);
			headView=(ImageView)popupView.findViewById(R.id.map_pop_user_head);
			
			listView.setOnItemClickListener(new UserLineItemClickListener(this));
			popupView.setOnClickListener(new UserInfoClickListener(this));
			closeButton.setOnClickListener(new UserPopupCloseListener(this));
		}
		
		// Every tap starts from the loading state: list and text hidden, spinner shown until
		// showLines runs.
		listView.setVisibility(View.GONE);
		contentView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		String str = selectedUser.getRole()==2?"(车主)":"(乘客)";
		titleView.setText(selectedUser.getNickname()+str);
		UserInfo.setUserHead(selectedUser.getUsername(), headView, selectedUser.getSex(), false);
	}
	
	@Override
	protected boolean onTap(int i)
	{
		try
		{
			OverlayItem item=overlayItems.get(i);
			selectedUser=users.get(i);
			updatePopup();
			// The NearUser[] itself becomes the varargs array of the raw task, which is why
			// doInBackground can cast params back to NearUser[]; wrapping it in a plain Object[]
			// would fail that cast.
			new LoadLinesTask().execute(new NearUser[]{selectedUser});
			GeoPoint geoPoint=item.getPoint();
			// centre the map a bit above the item so the popup fits
			int alat=mapView.getLatitudeSpan() / 4 + geoPoint.getLatitudeE6();
			int alon=geoPoint.getLongitudeE6();
			GeoPoint point=new GeoPoint(alat, alon);
			mapView.getController().animateTo(point);
			popup.showPopup(popupView, geoPoint, 32);
			mapView.refresh();
		}
		catch (Exception e)
		{
			// Errors are only printed, and the tap still counts as handled.
			e.printStackTrace();
		}
		return true;
	}
	
	class LoadLinesTask extends AsyncTask
	{
		/**
		 * The user this task loaded lines for, checked against the overlay's current selection.
		 */
		NearUser selectedUser;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			// AsyncTask runs this on a background thread, which keeps the remote call off the UI
			// thread.
			return loadLines((NearUser[])params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			showLines((RequestResult)result);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		protected RequestResult loadLines(NearUser... params)
		{
			// A new proxy is built for every load.
			UserLineApi api=new UserLineApi();
			selectedUser=params[0];
			RequestResult result=null;
			// Role 2 loads car lines and any other role loads passenger lines; showLines picks the
			// matching result key by the same test.
			if(params[0].getRole()==2)
			{
				result=api.getMyCarLine(params[0].getUsername());
			}
			else
			{
				result=api.getMyPassengerLine(params[0].getUsername());
			}
			return result;
		}
		
		@SuppressWarnings("unchecked")
		protected void showLines(RequestResult result)
		{
			if(selectedUser!=UserOverlay.this.selectedUser)
			{
				// Another marker was tapped since this load began.
				return;
			}
			contentView.setVisibility(View.VISIBLE);
			// If the call failed, only the spinner is hidden and the text view stays shown.
			if(result.isCorrect())
			{
				List<HashMap<String,Object>> lineList=null;
				if(selectedUser.getRole()==2)
				{
					lineList=(List<HashMap<String,Object>>)result.getObj("myCarLine");
				}
				else
				{
					lineList=(List<HashMap<String,Object>>)result.getObj("myLineList");
				}
				if(lineList!=null&&lineList.size()>0)
				{
					List<String> exists=new ArrayList<String>();
					List<HashMap<String,Object>> myLines=new ArrayList<HashMap<String,Object>>();
					for (int i=0;i<lineList.size();i++)
					{
						HashMap<String,Object> user=lineList.get(i);
						int state=Integer.parseInt(user.get("lineState").toString());
						// The key starts with the start key's length, so start "AB" with end "C"
						// gives "2:ABC", while "A" with "BC" gives "1:ABC", keeping the two routes
						// apart.
						String startKey=user.get("startKey").toString().length()+":"+user.get("startKey").toString()+user.get("endKey").toString();
						// Keeps only lines in state 0 or 100, skips any route already kept, and
						// stops adding once four are kept.
						if((state==0||state==100)&&myLines.size()<4&&!exists.contains(startKey))
						{
							//目前只显示4条
							myLines.add(user);
							exists.add(startKey);
						}
					}
					
					// If filtering leaves no line, the text view stays shown in place of the list.
					if(myLines.size() > 0)
					{
						listView.setVisibility(View.VISIBLE);
						contentView.setVisibility(View.GONE);
						MapPopListAdapter listViewAdapter=new MapPopListAdapter(context, myLines);
						listView.setAdapter(listViewAdapter);
						CommonUtils.setListViewHeightByChildren(listView);
						listViewAdapter.notifyDataSetChanged();
						mapView.refresh();
					}
				}
			}
			// Reached whether or not lines were shown, so the spinner is hidden once the stale
			// check passes.
			progressBar.setVisibility(View.GONE);
		}
	}
}

/*
 * Shows business locations as markers on a Baidu map and, when one is tapped, opens a popup with
 * its name, address, phone and any news. The constructor turns each BusinessLoc into a marker in
 * list order, so a tapped item index also indexes businessList. onTap stores that business in
 * selected, fills the reused popup view through updatePopup, moves the map and shows the popup.
 * The listener classes in this package reach back into this overlay for selected, context and
 * hidePopup.
 */
package com.briverel.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.R;
import com.briverel.api.model.BusinessLoc;
import com.briverel.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class BusinessOverlay extends ItemizedOverlay<OverlayItem>
{
	/**
	 * Set by onTap before the popup is filled and shown; the call listener reads its phone.
	 */
	BusinessLoc selected=null;
	Context context;
	private List<OverlayItem> overlayItems;
	private MapView mapView;
	private PopupOverlay popup;
	private View popupView;
	private List<BusinessLoc> businessList;
	
	private TextView phoneView;
	private TextView titleView;
	private TextView addrView;
	private TextView newsView;
	private ImageButton closeButton;
	
	public BusinessOverlay(Drawable marker, MapView mapView,Context context,List<BusinessLoc> businessList)
	{
		super(marker, mapView);
		this.context=context;
		this.mapView=mapView;
		this.businessList=businessList;
		
		List<OverlayItem> items=new ArrayList<OverlayItem>();
		for (BusinessLoc business:businessList)
		{
			// Degrees are scaled to the integer microdegrees GeoPoint takes and truncated, e.g.
			// 39.5 becomes 39500000.
			int longitude=(int)(business.getBdLongitude()*1e6);
			int latitude=(int)(business.getBdLatitude()*1e6);
			GeoPoint geoPoint=new GeoPoint(latitude, longitude);
			OverlayItem item=new OverlayItem(geoPoint, business.getName(), business.getName());
			// Anchors at the horizontal centre and bottom edge, so the marker's lower tip sits on
			// the point.
			item.setAnchor(0.5f, 1f);
			items.add(item);
		}
		addItem(items);
		overlayItems=items;
		popup=new PopupOverlay(mapView, new BusinessPopupListener(this));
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
		// The popup and its child views are inflated once and reused for every later tap, with
		// only their text changing; context must be an Activity, or the cast throws.
		if(popupView==null)
		{
			LayoutInflater inflater=((Activity)context).getLayoutInflater();
			popupView=inflater.inflate(R.layout.map_pop_business, null);
			titleView=(TextView)popupView.findViewById(R.id.map_pop_list_view_title);
			addrView=(TextView)popupView.findViewById(R.id.map_pop_txt_addr);
			phoneView=(TextView)popupView.findViewById(R.id.map_pop_txt_phone);
			newsView=(TextView)popupView.findViewById(R.id.map_pop_txt_news);
			closeButton=(ImageButton)popupView.findViewById(R.id.map_pop_close);
			popupView.setOnClickListener(new BusinessCallClickListener(this));
			closeButton.setOnClickListener(new BusinessPopupCloseListener(this));
		}
		
		titleView.setText(selected.getName());
		addrView.setText(CommonUtils.toHalfWidth("地址: " + selected.getAddr()));
		phoneView.setText(CommonUtils.toHalfWidth("电话: " + selected.getPhone()));
		// The news row is hidden when news is null or empty, so a business without news shows no
		// bare label.
		if(selected.getNews()!=null&&selected.getNews().length()>0)
		{
			newsView.setVisibility(View.VISIBLE);
			newsView.setText(CommonUtils.toHalfWidth("活动: " + selected.getNews()));
		}
		else
		{
			newsView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected boolean onTap(int i)
	{
		try
		{
			OverlayItem item=overlayItems.get(i);
			// Both lists are filled in the same order, so index i picks the business behind the
			// tapped marker.
			selected=businessList.get(i);
			updatePopup();
			GeoPoint geoPoint=item.getPoint();
			// centre the map a bit above the item so the popup fits
			int alat=mapView.getLatitudeSpan() / 3 + geoPoint.getLatitudeE6();
			int alon=geoPoint.getLongitudeE6();
			GeoPoint point=new GeoPoint(alat, alon);
			mapView.getController().animateTo(point);
			popup.showPopup(popupView, geoPoint, 32);
			mapView.refresh();
		}
		catch (Exception e)
		{
			// Errors are only printed; true is still returned, so the tap counts as handled even
			// if the popup failed.
			e.printStackTrace();
		}
		return true;
	}
}

/*
 * Builds a Baidu map overlay with one marker for each map of item data, and shows a popup with the
 * line name when a marker is tapped. The constructor converts each entry's coordinates from WGS84
 * to Baidu coordinates, creates the marker, and records its line name in a parallel list, so
 * marker index i in geoList matches index i in lineNames. The context passed in must be an
 * Activity, because onTap casts it to get a layout inflater.
 */
package com.briverel.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private List<OverlayItem> geoList = null;
    Context context = null;
    private MapView mapView = null;
    /**
     * Each map needs "latitude", "longitude", "lineName" and "time" entries; "fBackSign" is
     * optional.
     */
    private List<HashMap<String, Object>> itemData;
    private List<String> lineNames = new ArrayList<String>();

    public MyItemizedOverlay(Drawable drawable, MapView view, Context context, List<HashMap<String, Object>> itemData) {
        super(drawable, view);
        this.context = context;
        this.mapView = view;
        this.itemData = itemData;
        List<OverlayItem> geoList = new ArrayList<OverlayItem>();

        OverlayItem item = null;

        Iterator<HashMap<String, Object>> iterator = itemData.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> map = iterator.next();
            // Values are scaled to microdegrees, so 116.4 becomes 116400000. judgeLatitude holds
            // the "longitude" value and judgeLongitude holds the "latitude" value, so GeoPoint
            // below receives the latitude-derived value first.
            int judgeLatitude = (int)(Double.parseDouble(map.get("longitude").toString()) * 1E6);
            int judgeLongitude = (int)(Double.parseDouble(map.get("latitude").toString()) * 1E6);
        	GeoPoint point =  new GeoPoint(judgeLongitude,judgeLatitude);
        	point =  CoordinateConvert.fromWgs84ToBaidu(point);
            item = new OverlayItem(point, map.get("lineName").toString(), map.get("time").toString());
            
            // Only an explicit 0 swaps in the back-trip icon; a missing flag or any other value
            // keeps the overlay's default drawable.
            if((map.get("fBackSign") != null)&& ((Integer)map.get("fBackSign")== 0)){
            // 返程车辆的图标
            item.setMarker(context.getResources().getDrawable(R.drawable.map_icon_bus_back));
            }
            
            // Anchors the marker at its bottom centre, so the bottom edge of the image sits on the
            // point.
            item.setAnchor(0.5f, 1f);
            geoList.add(item);
            lineNames.add(map.get("lineName").toString());
        }
        this.addItem(geoList);
        this.geoList = geoList;
    }

    @Override
    protected boolean onTap(int i) {
        // Index i is shared by geoList and lineNames because both were filled in the same loop.
        OverlayItem item = geoList.get(i);
        LayoutInflater inflater = (LayoutInflater)((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.map_pop_view, null);
        TextView name = (TextView)view.findViewById(R.id.map_pop_view_name);
        name.setText(lineNames.get(i) + "路");

        PopupClickListener popListener = new PopupClickListener() {

            @Override
            public void onClickedPopup(int index) {
                Toast.makeText(context, "您点击了对话框", Toast.LENGTH_SHORT).show();
            }
        };
        final PopupOverlay pop = new PopupOverlay(mapView, popListener);
        // The popup is drawn at the tapped marker's point, offset by 32 as passed to showPopup;
        // tapping the popup only shows a toast.
        pop.showPopup(view, item.getPoint(), 32);
        return true;
    }
}

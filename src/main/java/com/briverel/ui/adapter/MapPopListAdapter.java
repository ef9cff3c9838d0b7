/*
 * Binds a list of route maps to rows that show each route as its start and end keys joined by
 * "--". getView reuses a recycled row when one is passed in. It caches the row's TextView in a
 * ViewHolder stored as the view tag, so findViewById runs only once per inflated row.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;

import java.util.HashMap;
import java.util.List;

public class MapPopListAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> routes;
	private Context context;
	/**
	 * Per-row cache kept in the view tag. lineId holds the parsed "id" of the route last bound to
	 * the row, so code holding the row can read it back through getTag.
	 */
	public class ViewHolder {
		public int lineId=0;
		public int index=0;
		public TextView station=null;
	}
	private LayoutInflater inflater;

	public MapPopListAdapter(Context context, List<HashMap<String, Object>> routes) {
		this.routes = routes;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context=context;
	}

	@Override
	public int getCount() {
		return this.routes.size();
	}

	@Override
	public Object getItem(int position) {
		return this.routes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
				view = this.inflater.inflate(R.layout.map_pop_list_item, null);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
				holder = new ViewHolder();
				holder.station = (TextView) view.findViewById(R.id.map_pop_list_item_station);
				view.setTag(holder);
		}

		// A missing "id" throws NullPointerException and a non-numeric one throws
		// NumberFormatException; "12" gives 12.
		holder.lineId=Integer.parseInt(routes.get(position).get("id").toString());
		String startStation = routes.get(position).get("startKey").toString();
		String endStation = routes.get(position).get("endKey").toString();
		holder.station.setText(startStation + "--"+ endStation);
		
		return view;
	}

}

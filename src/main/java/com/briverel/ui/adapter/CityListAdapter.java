/*
 * List adapter for city maps with "id" and "name" keys; each row shows the name, and the
 * ViewHolder stored in the view's tag also keeps the row's id and name.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;

import java.util.List;
import java.util.Map;

public class CityListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> cities;
	private Context context;
	
	public CityListAdapter(Context context, List<Map<String, String>> cities) {
		this.cities = cities;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.city_list_item, null);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.city_list_item_name);
			convertView.setTag(holder);
		}
		// The holder holds the current row's id and name, overwritten each time the view is bound
		// to another position; a missing key stores null.
		holder.id = cities.get(position).get("id");
		holder.nameView.setText(cities.get(position).get("name"));
		holder.name = cities.get(position).get("name");
		
		return convertView;
	}
	
	public class ViewHolder {
		public TextView nameView = null;
		public String name = null;
		public String id = null;
	}

}

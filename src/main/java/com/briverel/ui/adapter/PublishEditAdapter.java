/*
 * Autocomplete adapter over place suggestions, showing a name and a district per row, with a
 * Filter that narrows the list by a typed prefix. The first filter pass snapshots the current
 * items into originalItems, and every later pass filters that snapshot. publishResults then swaps
 * in the displayed items list. Rows are recycled with a ViewHolder stored in the view tag.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.model.AutoCompeliteSearchData;

import java.util.ArrayList;
import java.util.List;

public class PublishEditAdapter extends BaseAdapter implements Filterable {
	private List<AutoCompeliteSearchData> items;
	private Context context;
	public class ViewHolder {
		public TextView nameText=null;
		public TextView districtText=null;
	}
	private LayoutInflater inflater;

	public PublishEditAdapter(List<AutoCompeliteSearchData> items, Context context) {
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context=context;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
				view = this.inflater.inflate(R.layout.publish_edit_list_item, null);
		}
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
				holder = new ViewHolder();
				holder.nameText = (TextView) view.findViewById(R.id.traffic_bus_find_route_edit_list_item_name);
				view.setTag(holder);
				holder.districtText = (TextView) view.findViewById(R.id.traffic_bus_find_route_edit_list_item_district);
				view.setTag(holder);
		}
		
		AutoCompeliteSearchData text = this.items.get(position);
		String name=text.getName();
		String district = text.getDistrict();
		holder.nameText.setText(name);
		holder.districtText.setText(district);

		return view;
	}
	/**
	 * performFiltering runs on a worker thread and publishResults on the UI thread, as
	 * android.widget.Filter arranges.
	 */
	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// The snapshot is taken only once, so lists later set through publishResults never
			// become the base for matching.
			if (originalItems == null) {
				originalItems = new ArrayList<AutoCompeliteSearchData>(items);
			}
			// A null or empty prefix returns the snapshot list itself, not a copy.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<AutoCompeliteSearchData> list = originalItems;
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();
				ArrayList<AutoCompeliteSearchData> values = originalItems;
				int count = values.size();
				ArrayList<AutoCompeliteSearchData> newValues = new ArrayList<AutoCompeliteSearchData>(count);
				// Matching is a case-insensitive prefix test on the name, then on the district.
				// continue stops an entry that matches both from being added twice; prefix "pa"
				// adds "Park Street" once even if its district also starts with "Pa".
				for (int i = 0; i < count; i++) {
					AutoCompeliteSearchData value = values.get(i);
					if (value != null) {
						String valueText = value.getName();
						if (valueText != null && valueText.toLowerCase().startsWith(prefixString)) {
							newValues.add(value);
							continue;
						}
						valueText = value.getDistrict();
						if (valueText != null&&valueText.toLowerCase().startsWith(prefixString)) {
							newValues.add(value);
							continue;
						}
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			items = (List<AutoCompeliteSearchData>) results.values;
			// An empty result invalidates the data set; otherwise the list is told its data
			// changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
	private ArrayFilter arrayFilter;
	@Override
	public Filter getFilter() {
		if (arrayFilter == null) {
			arrayFilter = new ArrayFilter();
		}
		return arrayFilter;
	}

	/**
	 * Null until the first filtering pass.
	 */
	private ArrayList<AutoCompeliteSearchData> originalItems;
	
	
}

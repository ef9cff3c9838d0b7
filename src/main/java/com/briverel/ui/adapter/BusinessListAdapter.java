/*
 * List adapter for business locations that fills name, address, phone and service rows from
 * BusinessLoc values. The constructor swaps a null list for an empty one, and row views are reused
 * with a ViewHolder kept in their tag.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.BusinessLoc;

import java.util.ArrayList;
import java.util.List;

public class BusinessListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<BusinessLoc> locations;
	private Context context;
	
	public BusinessListAdapter(Context context, List<BusinessLoc> locations) {
		this.locations = locations;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Replacing null with an empty list lets getCount return 0 instead of throwing.
		if (locations==null) {
			this.locations = new ArrayList<BusinessLoc>();
		}
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.business_list_item, null);
		}
		// The holder is created only for a freshly inflated view; recycled views keep the one set
		// here.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_tv_name);
			holder.addr = (TextView) convertView.findViewById(R.id.item_tv_addr);
			holder.phone = (TextView) convertView.findViewById(R.id.item_tv_phone);
			holder.service = (TextView) convertView.findViewById(R.id.item_tv_service);
			convertView.setTag(holder);
		}
		BusinessLoc data = locations.get(position);
		
		holder.name.setText(data.getName());
		// Each value gets a fixed Chinese label prefix, so a null value shows as the prefix
		// followed by "null".
		holder.addr.setText("地址: "+data.getAddr());
		holder.phone.setText("电话: "+data.getPhone());
		holder.service.setText("服务: "+data.getBusinessLine());
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView name = null;
		public TextView addr = null;
		public TextView service = null;
		public TextView phone = null;

		public ViewHolder() {
		}
	}

}

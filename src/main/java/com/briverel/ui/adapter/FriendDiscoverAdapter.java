/*
 * Sizes a list from CarLine items and inflates friend_discover_list_item rows, but writes no data
 * into them. The ViewHolder has no fields and is only attached as the row tag, so every row keeps
 * whatever content its layout inflates with.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.briverel.R;
import com.briverel.model.CarLine;

import java.util.List;

public class FriendDiscoverAdapter extends BaseAdapter {


	private LayoutInflater inflater = null;
	private Context context;


	private List<CarLine> carLines;
	
	/**
	 * The caller's list is kept by reference under the name carLines; getCount and getItem read it
	 * directly.
	 */
	public FriendDiscoverAdapter(Context context,List<CarLine> msgs) {
		super();
		this.carLines = msgs;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return carLines.size();
	}

	@Override
	public Object getItem(int position) {
		return carLines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		public ViewHolder() {
			super();
		}

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friend_discover_list_item, null);
		}
		// An empty holder is attached so that a reused row is recognised as already set up.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			convertView.setTag(holder);
		}

		return convertView;
	}

}

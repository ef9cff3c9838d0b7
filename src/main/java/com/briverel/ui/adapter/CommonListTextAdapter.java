/*
 * List adapter whose rows are maps; each row shows the toString of the map's "content" value in
 * one TextView, reusing views through a tagged ViewHolder.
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

public class CommonListTextAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<HashMap<String, Object>> items;
	private Context context;
	
	public CommonListTextAdapter(List<HashMap<String, Object>> items, Context context) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.common_list_item_text, null);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.contentView = (TextView) convertView.findViewById(R.id.common_list_item_text_txt_content);
			convertView.setTag(holder);
		}
		// A row map without a "content" entry makes toString throw NullPointerException.
		String content = items.get(position).get("content") .toString();
		holder.contentView.setText(content);
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView contentView = null;

		public ViewHolder() {
		}
	}

}

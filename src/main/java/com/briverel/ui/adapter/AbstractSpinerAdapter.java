/*
 * Base list adapter that shows each item's toString in a one-text row from spiner_item_layout,
 * reusing row views through a tagged ViewHolder. setItems swaps in a new list and clamps the
 * selected index to it.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {
	private LayoutInflater inflater;
	private List<T> items = new ArrayList<T>();
	private int selectedIndex = 0;
	private Context context;

	public static interface IOnItemSelectListener {
		public void onItemSelected(int pos);
	};

	public AbstractSpinerAdapter(Context context) {
		initContext(context);
	};

	/**
	 * Clamps the index into the list: -3 becomes 0, 7 with five items becomes 4, and an empty list
	 * ends at -1 because 0 >= 0 leads to size-1.
	 */
	public void setItems(List<T> list, int index) {
		items = list;
		selectedIndex = index;
		if (selectedIndex < 0) {
			selectedIndex = 0;
		}
		if(selectedIndex >= items.size()){
			selectedIndex = items.size()-1;
		}
	}

	private void initContext(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the item's string form, which getView relies on when it casts the result to
		// String.
		return items.get(pos).toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spiner_item_layout, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String text = (String) getItem(position);
		holder.text.setText(text);
		return convertView;
	}

	public static class ViewHolder {
		public TextView text;
	}
}

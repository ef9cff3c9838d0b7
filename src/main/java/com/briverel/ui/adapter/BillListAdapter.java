/*
 * List adapter for carbon card log entries: each row shows a trimmed date, the action text, an
 * income or expense label and the amount. Row views are reused, and the ViewHolder kept in each
 * view's tag saves repeated findViewById calls.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.CarbonCardLog;

import java.util.List;

public class BillListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CarbonCardLog> logs;
	private Context context;

	public BillListAdapter(List<CarbonCardLog> logs, Context context) {
		this.logs = logs;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return logs.size();
	}

	@Override
	public Object getItem(int position) {
		return logs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bill_list_item, null);
		}
		// A recycled view already carries its holder; a fresh inflate has no tag, so the holder is
		// built once and attached.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.item_date);
			holder.identify = (TextView) convertView.findViewById(R.id.item_identify);
			holder.type = (TextView) convertView.findViewById(R.id.item_type);
			holder.money = (TextView) convertView.findViewById(R.id.item_money);
			convertView.setTag(holder);
		}
		CarbonCardLog data = logs.get(position);
		String datastr = data.getDate();
		// Drops the last five characters of the date string, so a 19-character value becomes 14
		// characters; a string shorter than five characters throws
		// StringIndexOutOfBoundsException.
		datastr = datastr.substring(0,datastr.length()-5);
		holder.date.setText(datastr);
		holder.identify.setText(data.getActionString());
		// A positive amount is labeled income and zero or negative is labeled expense; for example
		// -20 shows "支出" and "-20拼币".
		holder.type.setText((data.getCard()>0)?"收入":"支出");
		holder.money.setText(data.getCard()+"拼币");
		return convertView;
	}

	public class ViewHolder {
		public TextView identify = null;
		public TextView date = null;
		public TextView money = null;
		public TextView type = null;

		private ViewHolder() {
		}
	}
}

/*
 * Lists Withdrawal records as rows of exchange_log_list_item, one row per list element. getView
 * inflates a row or reuses a recycled one, caches its four text views in a ViewHolder kept as the
 * row tag, and then fills them in. It writes the operate time with its tail cut, the type and
 * state strings supplied by Withdrawal, and the money value followed by a fixed unit suffix.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.Withdrawal;

import java.util.List;

public class ExchangeLogAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private List<Withdrawal> withdrawals;
	private Context context;
	
	public ExchangeLogAdapter(List<Withdrawal> withdrawals,Context context){
		this.withdrawals = withdrawals;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return withdrawals.size();
	}

	@Override
	public Object getItem(int position) {
		return withdrawals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public TextView  date = null;
		public TextView  money = null;
		public TextView  type = null;
		public TextView  progress = null;

		/**
		 * The private constructor is still usable from getView, because an enclosing class may
		 * access the private members of its inner class.
		 */
		private ViewHolder() {}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null ;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.exchange_log_list_item, null);
		}
		// Recycled rows already carry a holder, so only new rows pay for the four lookups.
		holder = (ViewHolder) convertView.getTag();
		if(holder==null){
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.item_date);
			holder.type = (TextView) convertView.findViewById(R.id.item_type);
			holder.money = (TextView) convertView.findViewById(R.id.item_money);
			holder.progress = (TextView) convertView.findViewById(R.id.item_progress);
			convertView.setTag(holder);
		}
		Withdrawal withdrawal = withdrawals.get(position);
		String date = withdrawal.getOperateTime();
		// Five trailing characters are removed, so a 21-character time shows its first 16; the
		// time must be at least five characters long.
		holder.date.setText(date.substring(0, date.length()-5));
		holder.type.setText(withdrawal.getTypeString());
		// The money value is concatenated as-is, so its number format comes entirely from
		// getMoney.
		holder.money.setText(withdrawal.getMoney()+"拼币");
		holder.progress.setText(withdrawal.getStateString());
		return convertView;
	}
	
	
}

/*
 * Lists a driver's carpool lines from string-keyed maps and binds each row to date, route,
 * passenger counts and state. Each row has three buttons. The map button opens
 * DrivingMapManagerActivity, and the passenger button opens LineCarownerManagerActivity. The state
 * button runs UpdateState, which calls UserLineApi.updateCarline on a worker thread. On success it
 * asks whichever of lineActivity and fragment was set to reload. Every value is read with toString
 * and often parseInt, so a missing key or a non-numeric value throws inside getView.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.DrivingMapManagerActivity;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.ui.LineActivity;
import com.briverel.ui.LineCarownerActivateFragMent;
import com.briverel.ui.LineCarownerManagerActivity;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;

/**
 * items is kept by reference, so the caller must call notifyDataSetChanged after changing that
 * list; lineActivity and fragment stay null unless their setters are called.
 */
public class LineCarownerActivateAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	Context context;
	List<HashMap<String, Object>> items;
	private LineActivity lineActivity;
	private LineCarownerActivateFragMent fragment;

	/**
	 * Cached in the row view's tag so findViewById runs once per inflated view; lineId is
	 * overwritten on every bind.
	 */
	public class ViewHolder{
		public int stateCode = 0;
		public Button cancelButton = null;
		public Button orderCountButton;
		public TextView lineNameText = null;
		public TextView stationText = null;
		public TextView dateText = null;
		public Button mapButton;
		public int lineId;
	}

	public LineCarownerActivateAdapter(Context context,
			List<HashMap<String, Object>> items){
		this.items = items;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

	}

	@Override
	public int getCount() {
		return items.size()==0 ? 0 : items.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view==null){
			view = inflater.inflate(R.layout.line_carowner_activate_item, null);
		}
		// A recycled convertView already carries its holder, so only freshly inflated rows look up
		// their child views.
		ViewHolder holder = (ViewHolder)view.getTag();
		if(holder==null){
			holder = new ViewHolder();
			holder.orderCountButton = (Button) view.findViewById(R.id.item_order_count);
			holder.lineNameText = (TextView)view.findViewById(R.id.line_carowner_activate_item_linename);
			holder.stationText = (TextView)view.findViewById(R.id.line_carowner_activate_item_station);
			holder.dateText = (TextView)view.findViewById(R.id.line_carowner_activate_item_date);
			holder.cancelButton = (Button)view.findViewById(R.id.line_carowner_activate_item_cancle);
			holder.mapButton = (Button) view.findViewById(R.id.item_map_button);
			view.setTag(holder);
		}

		holder.lineId = Integer.parseInt(items.get(position).get("id").toString());
		final String lineName = items.get(position).get("lineName").toString();
		String weekPeriod = items.get(position).get("weekPeriod").toString();
		final String startKey = items.get(position).get("startKey").toString();
		final String endKey = items.get(position).get("endKey").toString();
		String startTime = items.get(position).get("startTime").toString();
		final String date;
		// A weekPeriod of "0" shows the stored startDate; any other value must parse as an int for
		// formatWeekDays, or parseInt throws.
		if(weekPeriod.equals("0")){
			date = items.get(position).get("startDate").toString();
		}else{
			date = GroundPublisherActivity.formatWeekDays(Integer.parseInt(weekPeriod));
		}
		// Drops the last three characters, e.g. "08:30:00" becomes "08:30"; a startTime shorter
		// than three characters throws.
		holder.dateText.setText(date + "  " +startTime.substring(0, startTime.length() - 3));
		final String time = startTime.substring(0, startTime.length() - 3);

		final String applyCount = items.get(position).get("applyCount").toString();	//	待处理乘客数
		final String orderCount = items.get(position).get("orderCount").toString();	//	总乘客数

		holder.lineNameText.setText(lineName);
		holder.stationText.setText(startKey + "--" + endKey);
		// Final copy for the listeners, since holder.lineId changes when this view is recycled for
		// another row.
		final int holderId = holder.lineId;
		holder.orderCountButton.setText("乘客管理( " + orderCount + " | " +  applyCount + " )");
		// More than zero pending applications turns the label red; the colour is reset to gray
		// otherwise because recycled views keep the old colour.
		if(Integer.parseInt(applyCount) > 0){
			holder.orderCountButton.setTextColor(context.getResources().getColor(R.color.red));
		}else{
			holder.orderCountButton.setTextColor(context.getResources().getColor(R.color.gray));
		}

		final int confirmCount = Integer.parseInt(items.get(position).get("confirmCount").toString());
		int lineState = Integer.parseInt(items.get(position).get("lineState").toString());
		final int id = Integer.parseInt(items.get(position).get("id").toString());
		// Only state 0 enables the button; the enabled flag and text are set in both branches so a
		// recycled row never keeps another row's state.
		if(lineState == 0) {
			holder.cancelButton.setEnabled(true);
			if(confirmCount > 0) {
				holder.cancelButton.setText("确认到达");
			} else {
				holder.cancelButton.setText("关闭");
			}
		}
		else {
			holder.cancelButton.setEnabled(false);
			holder.cancelButton.setText("已到达目的地");
		}


		// Listeners are replaced on every bind, so each click uses the values captured for the row
		// now shown.
		holder.mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("lineName", lineName);
				// The date, or a recurring line's weekday text as formatWeekDays gives it, with the time.
				intent.putExtra("date", date + " " + time);
				intent.putExtra("station", startKey + "--" + endKey);
				intent.putExtra("id", holderId);

				intent.putExtra("state", confirmCount);
				// id and holderId both come from the "id" key, so "id", "lineId" and "line_id" all
				// carry the same number.
				intent.putExtra("lineId", id);
				intent.putExtra("line_id", id);

				intent.setClass(context, DrivingMapManagerActivity.class);
				context.startActivity(intent);
			}
		});

		holder.orderCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LineCarownerManagerActivity.class);
				intent.putExtra("lineName", lineName);
				// "select" is added only when there are pending applications; otherwise the extra
				// is absent.
				if(Integer.parseInt(applyCount) > 0){
					intent.putExtra("select", 1);	//	选中待处理tab
				}
				intent.putExtra("date", date + " " + time);
				intent.putExtra("station", startKey + "--" + endKey);
				intent.putExtra("id", holderId);
				intent.putExtra("state", confirmCount);

				// Sent as a String here, while the map button sends "lineId" as an int.
				intent.putExtra("lineId", items.get(position).get("id").toString());

				context.startActivity(intent);
			}
		});

		holder.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// confirmCount above zero gives 100 and sends at once, e.g. confirmCount 2 gives
				// 100 with no dialog; zero gives 1, which waits for the confirm dialog.
				int target = (confirmCount > 0) ? 100 : 1; // 确认为已达到或关闭
				if(target == 1) {
					MsgDialog.showConfirmDialog(context, "操作确认", "您的操作将关闭此线路", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The Integer[] becomes the varargs array itself, so the cast to
							// Integer[] in doInBackground holds.
							new UpdateState().execute(new Integer[]{id, target});
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				} else {
					new UpdateState().execute(new Integer[]{id, target});
				}
			}
		});

		return view;
	}

	public LineActivity getLineActivity() {
		return lineActivity;
	}

	public void setLineActivity(LineActivity lineActivity) {
		this.lineActivity = lineActivity;
	}

	public void setFragment(LineCarownerActivateFragMent fragment) {
		this.fragment = fragment;
	}

	/**
	 * One task per click; its progress dialog is built on construction from the adapter's context.
	 */
	class UpdateState extends AsyncTask {
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread; params[0] is the line id and params[1] the target state.
			return requestUpdate((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage("正在操作...");
			progressDialog.show();
		}

		protected RequestResult requestUpdate(Integer... params) {
			UserLineApi userLineApi = new UserLineApi();
			// The last argument is passed as null for state changes.
			RequestResult result = userLineApi.updateCarline(App.getCurrentUser().getUsername(),params[0],params[1], null);

			return result;
		}

		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			// Both branches show the server's message; only a correct result triggers a reload.
			if (result.isCorrect()) {
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
				// Lines reload only if a LineActivity or fragment was set.
				if(lineActivity!=null){
					lineActivity.loadLines();
				}
				if(fragment!=null){
					fragment.loadCarList();
				}
			} else {
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			// Dismissed after either branch so the dialog never outlives the task's result.
			progressDialog.dismiss();
		}
	}
}

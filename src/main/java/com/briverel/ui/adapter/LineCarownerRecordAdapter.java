/*
 * Lists a car owner's order records and lets the owner accept or refuse a passenger's refund
 * request. getView fills each row from a map of string keys: passenger nickname, route, operation
 * time, a state label chosen by state code and the current user's role, income only for state 20,
 * and a hint shown only while the order is not yet evaluated. Only rows in state 110 show the
 * agree and refuse buttons. Both buttons start UpdateState, which calls UserLineApi.updOrder off
 * the UI thread with state 112 (agree, after a confirmation) or 113 (refuse, at once). On success
 * it writes the new state into the row map and redraws, which hides the buttons.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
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
import com.briverel.model.State;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;

public class LineCarownerRecordAdapter extends BaseAdapter {

	/**
	 * Each map must hold passenger, startKey, endKey, operateTime, state, cost, lineId, orderId,
	 * isEvaluate and payForm; all but isEvaluate are read with toString() and throw if absent.
	 */
	private List<HashMap<String, Object>> records;

	private LayoutInflater inflater;

	Context context;

	public LineCarownerRecordAdapter(Context context, List<HashMap<String, Object>> records) {
		this.records = records;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.line_carowner_record_item, null);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.agreeButton = (Button) convertView.findViewById(R.id.item_button1);
			holder.refuseButton = (Button) convertView.findViewById(R.id.item_button2);
			holder.nickname = (TextView) convertView.findViewById(R.id.line_passenger_log_item_nickname);
			holder.station = (TextView) convertView.findViewById(R.id.line_passenger_log_item_station);
			holder.date = (TextView) convertView.findViewById(R.id.line_passenger_log_item_date);
			holder.cost = (TextView) convertView.findViewById(R.id.line_passenger_log_item_cost);
			holder.stateText = (TextView) convertView.findViewById(R.id.line_passenger_log_item_state);
			holder.evaluation = (TextView) convertView.findViewById(R.id.line_passenger_log_item_evaluation);
			convertView.setTag(holder);
		}
		// In refund rows this position tag is replaced by 112 below; the click handlers take the
		// position from the captured parameter, not from any tag.
		holder.agreeButton.setTag(Integer.valueOf(position));
		holder.agreeButton.setTag(Integer.valueOf(position));
		String nickname = records.get(position).get("passenger").toString();
		String start_key = records.get(position).get("startKey").toString();
		String end_key = records.get(position).get("endKey").toString();
		UserInfo.setUserNickname(nickname, holder.nickname, "乘客：%s");
		
		String time = records.get(position).get("operateTime").toString();
		// Drops the last five characters of the operation time, e.g. a 21-character value keeps
		// its first 16; shorter than five throws.
		String operateTime = time.substring(0, time.length()-5);
		holder.date.setText("操作时间："+operateTime);
		final int state = Integer.parseInt(records.get(position).get("state").toString());
		final int cost=Integer.parseInt(records.get(position).get("cost").toString());
		
		
		holder.stateText.setText(State.getCurrentState(state, App.getCurrentUser().getRole()));
		holder.station.setText(start_key + "--" + end_key);
		holder.lineId = Integer.parseInt(records.get(position).get("lineId").toString());
		holder.orderId = Integer.parseInt(records.get(position).get("orderId").toString());
		// Concatenating with "" turns a missing value into "null" instead of throwing, which then
		// counts as evaluated.
		holder.isEvaluate = records.get(position).get("isEvaluate") + "";
		final int payForm=Integer.parseInt(records.get(position).get("payForm").toString());
		
		// 状态为20时显示收入
		if (state==20) {
			String payUnit="";
			if (payForm==1) {
				payUnit="拼币";
			}else if(payForm==2) {
				payUnit="元";
			}
			holder.cost.setText("收入："+cost+payUnit);
		}else{
			holder.cost.setText("");
		}
		
		// 状态为110时显示退款处理按钮
		if (state == 110) {
			holder.agreeButton.setVisibility(View.VISIBLE);
			holder.refuseButton.setVisibility(View.VISIBLE);
			holder.agreeButton.setText("同意退款");
			holder.agreeButton.setTag(112);
			holder.refuseButton.setText("拒绝退款");
			holder.refuseButton.setTag(113);
		} else {
			holder.agreeButton.setVisibility(View.GONE);
			holder.refuseButton.setVisibility(View.GONE);
		}
		final int orderId=Integer.parseInt(records.get(position).get("orderId").toString());
		holder.agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation names the refund amount and its unit; any payForm other than 1
				// is shown as 元.
				MsgDialog.showConfirmDialog(context, "操作确认", "您确定要退款给乘客吗？\r\n共退款"+cost+(payForm==1?"拼币":"元"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Passing an Integer[] makes it the varargs array itself, so the
								// (Integer[]) cast in doInBackground succeeds; order is order id,
								// new state, row position.
								new UpdateState().execute(new Integer[]{orderId, 112, position});
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			}
		});
		holder.refuseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refusing sends state 113 without a confirmation.
				new UpdateState().execute(new Integer[]{orderId, 113, position});
			}
		});
		// 判断是否已经评价
		if (holder.isEvaluate.equals("0")) {
			holder.evaluation.setVisibility(View.VISIBLE);
		} else {
			holder.evaluation.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Each instance handles one request; position and newState are recorded in the background step
	 * and read back in handleResult.
	 */
	class UpdateState extends AsyncTask {

		int position = 0;

		int newState = 0;
		
		ProgressDialogStyle dialog = ProgressDialogStyle.create(context);

		@Override
		protected Object doInBackground(Object... params) {
			return requestUpdate((Integer[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在操作...");
			dialog.show();
		}

		protected RequestResult requestUpdate(Integer... params) {
			UserLineApi api = new UserLineApi();
			position = params[2]; 
			newState=params[1];
			// Sends the order id, the current user's name, the new state and an empty string as
			// the last argument.
			return api.updOrder(params[0], App.getCurrentUser().getUsername(), params[1], "");
		}

		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			if (result.isCorrect()) {
				// The stored state becomes 112 or 113, so the next getView hides the refund
				// buttons and shows the matching state label.
				records.get(position).put("state", newState);
				LineCarownerRecordAdapter.this.notifyDataSetChanged();
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}

	}

	public class ViewHolder {
		public int flag = 0;
		public int lineId;
		public int orderId;
		public TextView nickname = null;
		public TextView station = null;
		public TextView date = null;
		public TextView stateText = null;
		public TextView cost = null;
		public TextView evaluation = null;
		public String isEvaluate;
		public Button agreeButton;
		public Button refuseButton;
	}

}

/*
 * Binds a list of log-entry maps to list rows, reading each field by key and parsing the numeric
 * ones with Integer.parseInt. Each row shows the owner's nickname, the line endpoints, the
 * operation time, and a state label from State.getCurrentState for the current user's role. The
 * cost is shown only for state 20, and the action button is set from weekPeriod and state. Tapping
 * the button runs GetDetailTask, which fetches the line detail off the UI thread and on success
 * opens OldPassengerAddOrderActivity with that detail as extras. AgainTask reloads the fragment
 * given through setFragment after its request succeeds.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.State;
import com.briverel.ui.LinePassengerApplyFragMent;
import com.briverel.ui.OldPassengerAddOrderActivity;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinePassengerApplyLogAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Package-private and read again by each row's click listener at click time, so the listener
	 * uses whatever map sits at that position when the button is tapped.
	 */
	List<? extends Map<String, Object>> logItems;
	/**
	 * Stays null until setFragment is called; AgainTask skips the reload while it is null.
	 */
	private LinePassengerApplyFragMent applyFragment = null;

	/**
	 * Keeps the caller's list reference, so later changes to that list show up once the adapter
	 * redraws.
	 */
	public LinePassengerApplyLogAdapter(Context context,
			List<? extends Map<String, Object>> logItems) {
		super();
		this.logItems = logItems;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return logItems.size();
	}

	@Override
	public Object getItem(int position) {
		return logItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids are not stable when the list is reordered.
		return position;
	}

	/**
	 * @param position
	 *            数据项在数据集中的位置
	 * @param convertView
	 *            数据项View
	 * @param parent
	 *            当前组件的父组件（数据项所在的列表）
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		//数据项视图
		View view = convertView;
		
		//若没有数据项视图被回收
		if(view == null){
			//数据项视图为为从布局配置文件解析得来的
			view = inflater.inflate(R.layout.line_passenger_apply_log_item, null);
		}
		
		// A freshly inflated view has no tag, so the holder is built once per view and reused
		// whenever that view is recycled.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		//若没有缓存过绘制过的组件缓
		if (viewHolder == null) {
			//缓存视图
			viewHolder = new ViewHolder();
			//绑定需要控制的元素
			viewHolder.actionButton = (Button) view
					.findViewById(R.id.item_button1);
			viewHolder.nicknameView = (TextView) view
					.findViewById(R.id.line_passenger_log_item_nickname);
			viewHolder.stationView = (TextView) view
					.findViewById(R.id.line_passenger_log_item_station);
			viewHolder.dateView = (TextView) view
					.findViewById(R.id.line_passenger_log_item_date);
			viewHolder.costView = (TextView) view
					.findViewById(R.id.line_passenger_log_item_cost);
			viewHolder.stateView = (TextView) view
					.findViewById(R.id.line_passenger_log_item_state);

			//绑定保险图标
			viewHolder.insuranceIcon = (ImageView) view
					.findViewById(R.id.insurance_icon);

			//缓存绘制好的视图
			view.setTag(viewHolder);
		}
		
		//获取是否为重复线路
		String weekPeriod = logItems.get(position).get("weekPeriod").toString();
		//获取车主昵称、起点名、终点名
		String nickname = logItems.get(position).get("nickname").toString();
		// Every key read here and below must be present with a non-null value, or toString throws
		// NullPointerException and the row cannot be drawn.
		String startKey = logItems.get(position).get("startKey").toString();
		String endKey = logItems.get(position).get("endKey").toString();
		//设置车主昵称
		viewHolder.nicknameView.setText("车主：" + nickname);

		//获取日志时间
		String operateTime = logItems.get(position).get("operateTime")
				.toString();
		// Drops the last five characters of the time text, so "abcdefghij" becomes "abcde"; a
		// value shorter than five characters throws StringIndexOutOfBoundsException.
		operateTime = operateTime.substring(0, operateTime.length() - 5);
		//设置日志时间
		viewHolder.dateView.setText("操作时间：" + operateTime);

		//获取车费支付方式
		int payForm = Integer.parseInt(logItems.get(position).get("payForm")
				.toString());
		//获取状态
		int state = Integer.parseInt(logItems.get(position).get("state")
				.toString());
		//车费
		int cost = Integer.parseInt(logItems.get(position).get("cost")
				.toString());
		// Only state 20 shows a cost; for example cost 15 with payForm 2 shows the label, 15 and
		// the yuan unit.
		if (state == 20) {
			//货币单位
			String unit = "";
			// A payForm other than 1 or 2 leaves the unit empty, so only the number follows the
			// label.
			if (payForm == 1) {
				unit = "拼币";
			} else if (payForm == 2) {
				unit = "元";
			}

			//设置车费
			viewHolder.costView.setText("消费：" + cost + unit);
		} else {
			// Clears the text explicitly because a recycled view may still hold the cost from an
			// earlier row.
			viewHolder.costView.setText("");
		}
		//设置当前状态
		viewHolder.stateView.setText(State.getCurrentState(state, App.getCurrentUser()
				.getRole()));
		//设置线路端点
		viewHolder.stationView.setText(startKey + "--" + endKey);

		//获取线路ID及其订单ID
		viewHolder.lineId = Integer.parseInt(logItems.get(position).get(
				"lineId").toString());
		// Both ids are stored on the holder, but the click listener below reads lineId from the
		// list again instead of from here.
		viewHolder.orderId = Integer.parseInt(logItems.get(position).get(
				"orderId").toString());

		//若已确定且为重复线路则显示再来一单按钮
		if (!weekPeriod.equals("0") && state == 20) {
			// Re-enabled explicitly because a recycled view may have been disabled by the
			// expired-line branch.
			viewHolder.actionButton.setEnabled(true);
			viewHolder.actionButton.setText("再来一单");
			viewHolder.actionButton.setVisibility(View.VISIBLE);
		}
		//若已确定且为非重复线路则再来一单变无效按钮
		else if (weekPeriod.equals("0") && state == 20) {
			viewHolder.actionButton.setEnabled(false);
			viewHolder.actionButton.setText("线路过期");
			viewHolder.actionButton.setVisibility(View.VISIBLE);
		} else {
			//否则隐藏按钮
			viewHolder.actionButton.setVisibility(View.GONE);
		}

		//若日志中含有状态字段且该状态字段值为1，
		//且当前角色值为1，则显示保险图标
		if (logItems.get(position).get("status") != null
				&& logItems.get(position).get("status").toString()
						.equals("1")&& App.getCurrentUser().getRole() == 1) {
			// The status value is compared through toString, so an Integer 1 and a String "1" both
			// match; a missing status hides the icon.
			viewHolder.insuranceIcon.setVisibility(View.VISIBLE);
		} else {
			//否则隐藏保险图标
			viewHolder.insuranceIcon.setVisibility(View.GONE);
		}

		//绑定再来一单按钮的点击事件
		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

			// A new listener is attached on every bind, so a recycled button always acts on the
			// row it currently shows.
			@Override
			public void onClick(View v) {
				//获取线路ID，查询详细信息
				int lineId = Integer.parseInt(logItems.get(position).get(
						"lineId").toString());
				// The network lookup runs in GetDetailTask because doInBackground runs on a worker
				// thread, while onPostExecute returns to the UI thread to start the activity or
				// show a toast.
				new GetDetailTask().execute(lineId);
			}
		});
		
		//将绘制好的数据项视图返回
		return view;
	}

	/**
	 * Takes the line id as its first parameter and turns the server's line detail into the extras
	 * of an order screen.
	 */
	class GetDetailTask extends AsyncTask<Integer, Void, RequestResult> {
		@Override
		protected RequestResult doInBackground(Integer... params) {
			return requestDetail(params);
		}

		@Override
		protected void onPostExecute(RequestResult rs) {
			handleDetailResult(rs);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * 从服务器请求车主线路详情
		 * @param params 第一个元素为线路ID
		 * @return 服务端返回的结果
		 */
		protected RequestResult requestDetail(Integer... params) {
			RequestResult requestResult = null;
			UserLineApi userLineApi = new UserLineApi();
			// The request is made in the name of the currently logged-in user.
			requestResult = userLineApi.getCarLineDetail(App.getCurrentUser().getUsername(),
					params[0]);
			return requestResult;
		}

		/**
		 * 结果处理，成功则跳转到下单页面，否则提示信息
		 * @param rs
		 */
		protected void handleDetailResult(RequestResult rs) {
			super.onPostExecute(rs);
			if (rs.isCorrect()) {
				// The detail arrives as an untyped object under "carLineDetail"; if it is null,
				// the server message is shown as a toast instead.
				HashMap<String, Object> msg = (HashMap<String, Object>) rs
						.getObj("carLineDetail");
				if (msg != null) {
					int payForm = Integer.parseInt(msg.get("payForm")
							.toString());
					int vacantSeat = Integer.parseInt(msg.get("vacantSeat")
							.toString());
					int cost = Integer.parseInt(msg.get("cost").toString());
					// The detail's "id" becomes the "lineId" extra, beside payForm, vacantSeat and
					// cost, each parsed with Integer.parseInt.
					int id = Integer.parseInt(msg.get("id").toString());
					Intent intent = new Intent(context,
							OldPassengerAddOrderActivity.class);
					intent.putExtra("payForm", payForm);
					intent.putExtra("vacantSeat", vacantSeat);
					intent.putExtra("cost", cost);
					intent.putExtra("lineId", id);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows a progress dialog, asks the server to add the order again for a line id, then shows
	 * the server message and on success reloads the fragment.
	 */
	class AgainTask extends AsyncTask<Object, Void, RequestResult> {
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(context);

		@Override
		protected RequestResult doInBackground(Object... params) {
			return requestAgain((Integer[]) params);
		}

		@Override
		protected void onPostExecute(RequestResult rs) {
			handleAgainResult(rs);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在操作...");
			progressDialog.show();
		}

		/**
		 * 向服务器请求再来一单
		 * @param params 第一个元素为线路ID
		 * @return 服务端返回的结果
		 */
		protected RequestResult requestAgain(Integer... params) {
			RequestResult requestResult = null;
			UserLineApi userLineApi = new UserLineApi();
			requestResult = userLineApi.addOrderAgain(App.getCurrentUser().getUsername(),
					params[0]);
			return requestResult;
		}

		/**
		 * 结果处理，提示信息，成功则刷新列表
		 * @param rs
		 */
		protected void handleAgainResult(RequestResult rs) {
			super.onPostExecute(rs);
			if (rs.isCorrect()) {
				Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
				if (LinePassengerApplyLogAdapter.this.applyFragment != null) {
					applyFragment.loadPassengerList();
				}
			} else {
				Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on both the success and the failure path.
			progressDialog.dismiss();
		}
	}

	public LinePassengerApplyFragMent getFragment() {
		return applyFragment;
	}

	/**
	 * Gives AgainTask the fragment whose list it reloads after a successful request.
	 */
	public void setFragment(LinePassengerApplyFragMent applyFragment) {
		this.applyFragment = applyFragment;
	}

	
	
	/**
	 * 数据项视图组件，用于缓存绘制好的视图
	 */
	public class ViewHolder {
		//车主昵称，线路端点，操作时间，状态，车费
		public TextView nicknameView = null, stationView = null,
				dateView = null, stateView = null, costView = null;
		//再来一单按钮
		public Button actionButton;
		//线路ID，订单ID
		public int lineId, orderId;
		//此处似乎没用
		public int flag = 0;
		/**
		 * Shown or hidden on every bind, so a recycled row never keeps an earlier row's icon.
		 */
		public ImageView insuranceIcon = null;
	}
}

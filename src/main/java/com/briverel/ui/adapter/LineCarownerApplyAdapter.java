/*
 * Lists pending passenger applications for one line, showing nickname with seat count, payment
 * form and message, avatar and order time. Agree sends order state 8 with no remark. Disagree
 * opens OrderUpdateDialog and sends state 104 with the typed reason. Both go through UpdateState,
 * which calls UserLineApi.updOrder off the main thread and reloads the fragment on success. The
 * reason travels through the adapter field remark, which each task copies when built, so it must
 * be set before the task is created.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.LineCarownerApplyFragMent;
import com.briverel.ui.widgets.OrderUpdateDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCarownerApplyAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> items;	//	各等待处理订单
	private LayoutInflater inflater;
	Context context;
	private LineCarownerApplyFragMent fragment;
    private Map<String, Object> extras;

	class ViewHolder{
		public int orderId;
		public TextView nicknameText = null;
		public TextView sexText = null;
		public TextView dateText = null;
		public Button agreeButton = null;
		public Button disagreeButton = null;
		public ImageView headImage = null;

		public ViewHolder() {}
	}

	public LineCarownerApplyAdapter(Context context,
			List<HashMap<String, Object>> items, Map<String, Object> extras){
		this.items = items;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
        this.extras = extras;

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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view==null){
			view = inflater.inflate(R.layout.line_carowner_apply_item, null);
		}
		ViewHolder holder = (ViewHolder)view.getTag();
		if(holder==null){
			holder = new ViewHolder();
			holder.nicknameText = (TextView)view.findViewById(R.id.line_carowner_apply_item_nickname);
			holder.sexText = (TextView)view.findViewById(R.id.line_carowner_apply_item_sex);
			holder.dateText = (TextView)view.findViewById(R.id.line_carowner_apply_item_date);
			holder.agreeButton = (Button)view.findViewById(R.id.line_carowner_apply_item_agree_button);
			holder.disagreeButton = (Button)view.findViewById(R.id.line_carowner_apply_item_disagree_button);
			holder.headImage = (ImageView)view.findViewById(R.id.user_head_image);
			view.setTag(holder);
		}
		Map<String, Object> item = items.get(position);
        // payForm and applyNumber must parse as ints or getView throws.
        int payForm = Integer.parseInt(item.get("payForm").toString());
		final int applyNumber = Integer.parseInt(item.get("applyNumber").toString());
		int userSex = 0;
		// A missing or non-numeric sex leaves 0, since any exception is swallowed.
		try {
			userSex = Integer.parseInt(item.get("sex").toString());
		} catch (Exception e) {
			
		}


		// e.g. applyNumber 2 appends " (2人)" to the nickname.
		holder.nicknameText.setText(item.get("nickname").toString() + " (" + applyNumber + "人)");
		holder.orderId = Integer.parseInt(item.get("orderId").toString());
		String remark = "";
		// Only payForm 1 or 2 gives a label; any other value leaves remark empty.
		if(payForm == 1) {
			remark = remark + "拼币支付";
		} else if(payForm == 2) {
			remark = remark + "现金支付";
		}
		String userRemark = "";
		// The passenger's message is appended only when the key exists and its text is non-empty.
		if(items.get(position).containsKey("remark")) {
			userRemark = items.get(position).get("remark").toString();
			if(userRemark.length() > 0) {
				holder.sexText.setText(remark + " (留言:" + userRemark + ")" );
			} else {
				holder.sexText.setText(remark);
			}
		} else {
			holder.sexText.setText(remark);
		}
		UserInfo.setUserHead((String) item.get("username"), holder.headImage, userSex, true);

		String orderTime = items.get(position).get("orderTime").toString();
        // Drops the last five characters of orderTime; a shorter string throws.
        holder.dateText.setText(orderTime.substring(0, orderTime.length() - 5));

		// Final copy for the listeners, since holder.orderId changes when this view is recycled.
		final int orderId = holder.orderId;

		holder.agreeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared so a reason left by an earlier refusal is not sent with this approval.
				LineCarownerApplyAdapter.this.remark = null;
				new UpdateState().execute(new Integer[]{orderId, 8});	// state = 8
			}
		});

		holder.disagreeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new OrderUpdateDialog.Builder(context, OrderUpdateDialog.TYPE_REFUSE_APPLY)).setTitle("拒绝乘客申请")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The remark must be stored before the task is created, because each
								// UpdateState copies this field when it is constructed.
								LineCarownerApplyAdapter.this.remark = ((OrderUpdateDialog) dialog).getReason();
								// 104 marks the refusal; the reason stored just above goes with
								// it.
								new UpdateState().execute(new Integer[]{orderId, 104});

								dialog.dismiss();
							}


					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
					}).create().show();
			}
		});


		return view;
	}

    public LineCarownerApplyFragMent getFragment() {
		return fragment;
	}

	public void setFragment(LineCarownerApplyFragMent fragment) {
		this.fragment = fragment;
	}

	/**
	 * Written only by the click handlers on the main thread, right before an UpdateState is built.
	 */
	String remark;

	class UpdateState extends AsyncTask {
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);
		/**
		 * Snapshot taken at construction, so a later click that changes remark does not alter a
		 * running task.
		 */
		String taskRemark = remark;
		@Override
		protected Object doInBackground(Object[] params) {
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
			// Sends order id, the current user's username, target state and remark, in that order.
			RequestResult result = userLineApi.updOrder(params[0],App.getCurrentUser().getUsername(),params[1], taskRemark);

			return result;
		}

		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			if (result.isCorrect()) {
				// Reloads only after a correct result and only if a fragment was set.
				if(fragment != null){
					fragment.loadData();
				}

				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			// Dismissed on both outcomes.
			progressDialog.dismiss();
		}
	}
}

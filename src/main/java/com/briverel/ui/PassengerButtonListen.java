/*
 * Handles a click on a passenger's order button by picking an action from the order state given at
 * construction. States 108 and 110 open an OrderUpdateDialog to collect a reason, state 20 opens
 * PassengerPaymentActivity, and any other state submits at once with an empty reason. Submission
 * runs UpdateState, which sends orderId, lineId, state and the reason through UserLineApi in the
 * background. On success it updates both buttons and refreshes the optional LineActivity or an
 * OrderDetailActivity context.
 */
package com.briverel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.widgets.OrderUpdateDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

public class PassengerButtonListen implements android.view.View.OnClickListener{

	/**
	 * The state is set only in the constructor and chooses both the click branch and the value
	 * sent to updOrder, so every click on this listener repeats the same action.
	 */
	private int state;
	
	String reason;
	
	private Button firstButton;
	private Button secondButton;
	
	private Context context;
	
	private int orderId;
	
	private String lineId;
	
	private String carOwner;
	
	private LineActivity lineActivity = null;
	
	public PassengerButtonListen(Button firstButton, Button secondButton, Context context, int state, int orderId, String lineId, String carOwner){
		this.state = state;
		this.firstButton = firstButton;
		this.secondButton = secondButton;
		this.context = context;
		this.orderId = orderId;
		this.lineId = lineId;
		this.carOwner = carOwner;
	}
	
	@Override
	public void onClick(View v) {
		
		if (state == 108){
			OrderUpdateDialog.Builder builder = new OrderUpdateDialog.Builder(context, OrderUpdateDialog.TYPE_PASSENGER_CANCEL);
			builder.setTitle("乘客取消").setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// The reason is read before the dialog is dismissed and becomes the
							// task's single argument, which doRequest casts to String.
							reason = ((OrderUpdateDialog) dialog).getReason();
							new UpdateState().execute(reason);
							dialog.dismiss();
						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create().show();
		}else if (state == 20){
			Intent intent = new Intent();
			// The buttons reach the payment screen through static fields, not the intent, and stay
			// set there until the next assignment.
			PassengerPaymentActivity.firstButton = this.firstButton;
			PassengerPaymentActivity.secondButton = this.secondButton;
			intent.setClass(context, PassengerPaymentActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("carowner", carOwner);
			intent.putExtra("state", state);
			context.startActivity(intent);
		}else if (state == 110){
			OrderUpdateDialog.Builder builder = new OrderUpdateDialog.Builder(context, OrderUpdateDialog.TYPE_APPLY_REFUND);
			builder.setTitle("乘客申请退款").setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							reason = ((OrderUpdateDialog) dialog).getReason();
							new UpdateState().execute(reason);
							dialog.dismiss();
						}
					}).setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create().show();
		}else{
			// An empty string rather than no argument keeps arg0[0] present for the String cast in
			// doRequest.
			new UpdateState().execute("");
		}
	}
	
	class UpdateState extends AsyncTask<Object, Integer, RequestResult> {
		
		private ProgressDialogStyle progressDialog;
		
		public UpdateState() {
			progressDialog = ProgressDialogStyle.create(context);
		}

		@Override
		protected RequestResult doInBackground(Object... arg0) {
			return doRequest(arg0);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			handleResult(result);
		}

		/* 在后台执行请求之前执行 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在提交...");
			progressDialog.show();
		}

		/**
		 * This runs on the background thread, and the first argument must be a String or the cast
		 * throws.
		 */
		protected RequestResult doRequest(Object... arg0) {
			return new UserLineApi().updOrder(orderId, lineId, state, (String)arg0[0]);
		}

		/**
		 * This runs on the UI thread through onPostExecute, and the result must be non-null
		 * because isCorrect is called on it unchecked.
		 */
		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);

			if (result.isCorrect()) {
				CommonUtils.updateCarpoolButtons(firstButton, secondButton,
						state);
				if(lineActivity != null){
					lineActivity.loadLines();
				}
				// The refresh happens only when the listener was built with an OrderDetailActivity
				// as its context.
				if(context instanceof OrderDetailActivity){
					((OrderDetailActivity)context).refresh();
				}
			} else {
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT)
						.show();
			}
			// The progress dialog is dismissed on both success and failure, after the refresh or
			// the toast.
			progressDialog.dismiss();
		}
	}

	public LineActivity getLineActivity() {
		return lineActivity;
	}

	/**
	 * This is optional; when it is set, its lines reload after each successful update.
	 */
	public void setLineActivity(LineActivity lineActivity) {
		this.lineActivity = lineActivity;
	}
}

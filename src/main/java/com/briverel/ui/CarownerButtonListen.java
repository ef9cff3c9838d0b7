/*
 * Handles clicks on a car owner's order action button, with the action code fixed at construction
 * deciding what a click does. Codes 106 and 113 first open a reason dialog, 1001 opens a chat
 * screen, and any other code submits the update at once with an empty remark. Each submission runs
 * in an UpdateState task that sends the order id, token, action code and remark to the
 * order-update API. On success it changes both buttons through a shared helper, and on failure it
 * shows the server message.
 */
package com.briverel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.widgets.OrderUpdateDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

public class CarownerButtonListen implements View.OnClickListener{

	private Button primaryButton;
	private Button secondaryButton;
	private Context context;
	/**
	 * Sent to the server as the requested action and also chooses the click behaviour in onClick.
	 */
	private int actionCode;
	private int orderId;
	private String orderToken;
	/**
	 * Holds the reason most recently read from a confirmed dialog.
	 */
	String remark;
	/**
	 * Overrides the chat target for code 1001 when set before the click.
	 */
	private String chatUser;
	
	public CarownerButtonListen(Button primaryButton,Button secondaryButton, Context context,int actionCode,int orderId,String orderToken) {
		this.actionCode = actionCode;
		this.primaryButton = primaryButton;
		this.secondaryButton = secondaryButton;
		this.context = context;
		this.orderId = orderId;
		this.orderToken = orderToken;
	}
	
	@Override
	public void onClick(View v) {
		
		// 106: car owner cancels, 113: car owner refuses refund, 1001: open chat
		if(actionCode == 106){
			OrderUpdateDialog dialog = new OrderUpdateDialog.Builder(context,OrderUpdateDialog.TYPE_CAROWNER_CANCEL)
			                        .setTitle("\u8f66\u4e3b\u53d6\u6d88")
				                    .setPositiveButton("\u786e\u8ba4",
					                        new DialogInterface.OnClickListener() {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which) {
							                   // The reason is read before the dialog is dismissed
							                   // and becomes the task's only parameter.
							                   remark =((OrderUpdateDialog)dialog).getReason();
							                   new UpdateState().execute(remark);
							                   dialog.dismiss();
						                      }
				                       }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					                  @Override
					                  public void onClick(DialogInterface dialog, int which) {
						                   dialog.dismiss();
					                  }
				})
				.create();
        dialog.show();
		}else if(actionCode == 113){
			OrderUpdateDialog dialog = new OrderUpdateDialog.Builder(context,OrderUpdateDialog.TYPE_REFUSE_REFUND)
            .setTitle("\u8f66\u4e3b\u62d2\u7edd\u9000\u6b3e")
            .setPositiveButton("\u786e\u8ba4",
             new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                remark =((OrderUpdateDialog)dialog).getReason();
                new UpdateState().execute(remark);
                dialog.dismiss();
                    }
                })
			     .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                     }
                })
         .create();
            dialog.show();
		}else if(actionCode == 1001){
			Intent intent = new Intent(context, FriendChatActivity.class);
			// Falls back to the order token when no chat user was set.
			intent.putExtra("to_username",chatUser == null ? orderToken : chatUser);
			context.startActivity(intent);
		}else{
		    // Codes without a dialog still pass an empty string, because requestUpdate always
		    // reads params[0] as a String.
		    new UpdateState().execute("");
	    }
		
	}
	
	public String getChatUser() {
		return chatUser;
	}

	public void setChatUser(String chatUser) {
		this.chatUser = chatUser;
	}

	class UpdateState extends AsyncTask<Object, Object, Object> {
	    /**
	     * Created when the task is constructed, which happens in onClick on the UI thread.
	     */
	    ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);
		@Override
		protected Object doInBackground(Object... params) {
			return requestUpdate(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在提交...");
			progressDialog.show();
		}
		
		protected RequestResult requestUpdate(Object... params) {
			// Runs on the background thread; every execute call in this class passes exactly one
			// String.
			RequestResult result = new UserLineApi().updOrder(orderId,orderToken, actionCode,(String)params[0]);
			return result;
		}
		
		protected void handleResult(RequestResult result){
			// Runs on the UI thread because onPostExecute calls it, so touching buttons and toasts
			// is allowed.
			super.onPostExecute(result);
			if(result.isCorrect()){
				CommonUtils.updateOwnerButtons(primaryButton, secondaryButton,actionCode);
				if(context instanceof OrderDetailActivity){
					// Only code 8 reloads the detail screen; other codes just change the buttons.
					if(actionCode == 8){
						((OrderDetailActivity)context).refresh();
					}
				}
			}else{
				Toast.makeText(context,result.getMsg(),Toast.LENGTH_SHORT).show();
			}
			// Dismissed in both branches so the progress dialog never stays open.
			progressDialog.dismiss();
		}
	}	

}

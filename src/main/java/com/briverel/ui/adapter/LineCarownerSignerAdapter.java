/*
 * Binds each map in a list to a row for the passengers who signed up for a car owner's line,
 * showing nickname with the apply count, a pay-form icon, order state text, trimmed order time and
 * a head image. Each bind derives two state codes from the row's state and wires the connect and
 * remove buttons to CarownerButtonListen with them, except that state 8 turns the connect button
 * into a chat launcher. The call button places a call through CommonUtils. The inner UpdateState
 * task sends an order update off the UI thread, then toasts the server message and, on success,
 * asks the fragment set through setFragment to reload its line info.
 */
package com.briverel.ui.adapter;

import android.app.Activity;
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
import com.briverel.model.UserInfo;
import com.briverel.ui.CarownerButtonListen;
import com.briverel.ui.FriendChatActivity;
import com.briverel.ui.LineCarownerSignerFrament;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of the passengers who signed up for a car owner's line.
 */
public class LineCarownerSignerAdapter extends BaseAdapter {

    private List<? extends Map<String, Object>> items = null;
    private LayoutInflater inflater = null;
    private int viewMode = 0;
    /**
     * Used for dialogs, toasts and starting chat activities; the call button casts it to Activity,
     * so it must be an Activity or that click throws ClassCastException.
     */
    Context context;
    /**
     * Read only when an UpdateState result arrives, so it may be set at any time before then;
     * while null, a successful update only toasts.
     */
    private LineCarownerSignerFrament fragment;

    public LineCarownerSignerAdapter(Context context,
            List<? extends Map<String, Object>> items, int viewMode) {
        // The list is kept by reference, so changes made to it by the caller appear on the next
        // notifyDataSetChanged without a new adapter.
        this.items = items;
        this.viewMode = viewMode;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    public int getCount() {

        return items.size();
    }

    public Object getItem(int position) {

        return this.items.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    /**
     * Listeners are reassigned on every bind because recycled row views keep the listeners of the
     * row they showed before.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.line_carowner_signer_item,
                    null);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.nicknameView = ((TextView) convertView
                    .findViewById(R.id.line_carowner_signer_item_nickname));
            viewHolder.dateView = ((TextView) convertView
                    .findViewById(R.id.line_carowner_signer_item_date));
            viewHolder.connectButton = (Button) convertView
                    .findViewById(R.id.line_carowner_signer_item_connect_button);
            viewHolder.removeButton = (Button) convertView
                    .findViewById(R.id.line_carowner_signer_item_remove_button);
            viewHolder.stateView = (TextView) convertView
                    .findViewById(R.id.line_carowner_signer_item_state);

            viewHolder.headImage = (ImageView) convertView
                    .findViewById(R.id.user_head_image);
            viewHolder.callButton = (Button) convertView
                    .findViewById(R.id.call_button);
            viewHolder.payformTag = (ImageView) convertView
                    .findViewById(R.id.payform_tag);
            convertView.setTag(viewHolder);
        }

        // The list is typed as Map, but this cast means each element must be a HashMap or binding
        // throws ClassCastException.
        HashMap item = (HashMap) this.items.get(position);

        // The state, payForm, applyNumber, nickname, passenger, orderId and orderTime keys must
        // all be present and, where parsed, numeric; a missing key throws NullPointerException
        // from toString.
        int state = Integer.parseInt(item.get("state")
                .toString());
        int payForm = Integer.parseInt(item.get("payForm")
                .toString());
        // The sex value is optional: a missing key or a non-numeric value is swallowed and leaves
        // 0, which is passed to setUserHead below.
        int sex = 0;
        try {
            sex = Integer.parseInt(item.get("sex")
                    .toString());
        } catch (Exception e) {
        }
        int applyNumber = Integer.parseInt(item.get("applyNumber")
                .toString());
        viewHolder.nicknameView.setText(item.get("nickname").toString() + " ("
                + applyNumber + "人)");
        
        // Only payForm 2 and 1 choose an icon; any other value clears the icon.
        if(payForm == 2){
        	viewHolder.payformTag.setImageResource(R.drawable.payform_cash);
        } else if(payForm == 1){
        	viewHolder.payformTag.setImageResource(R.drawable.payform_tanka);
        } else {
        	viewHolder.payformTag.setImageDrawable(null);
        }
        // Runs before the listeners below are attached, so the buttons are set up for this row's
        // state before their click handling is chosen.
        CommonUtils.updateOwnerButtons(viewHolder.connectButton,
                viewHolder.removeButton, state);

        final String passenger = item.get("passenger")
        		.toString();
        int orderId = Integer.parseInt(item.get("orderId").toString());
        String stateDescription = State.getCurrentState(state,
                App.getCurrentUser().getRole());
        viewHolder.stateView.setText(stateDescription);

        String dateTime = item.get("orderTime").toString();

        // Drops the last five characters of the order time, so a 21-character value shows its
        // first 16; a value shorter than five characters throws StringIndexOutOfBoundsException.
        viewHolder.dateView.setText(dateTime
                .substring(0, dateTime.length() - 5));

        
        String username = (String) item.get("username");
		UserInfo.setUserHead(username, viewHolder.headImage, sex, true);

        // Defaults are 113 for the connect button and 106 for the remove button; state 110 gives
        // 112 and 113, state 400 gives 1001 and 106, and every other state keeps the defaults.
        int carowner_state_code = 113;
        int passenger_state_code = 106;
        if (state == 110) {
            carowner_state_code = 112;
            passenger_state_code = 113;
        } else if (state == 400) {
            carowner_state_code = 1001;
            passenger_state_code = 106;
        }
        if(state != 8){
        	// Each bind builds a new listener holding this row's order id and the current user's
        	// name, so clicks act on the row now shown.
        	CarownerButtonListen bListen = new CarownerButtonListen(
                    viewHolder.connectButton, viewHolder.removeButton, context,
                    carowner_state_code, orderId, App.getCurrentUser().getUsername());
            viewHolder.connectButton.setOnClickListener(bListen);
        } else {
        	// open a chat with the passenger
        	viewHolder.connectButton.setClickable(true);
        	viewHolder.connectButton.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if(passenger!=null){
    					Intent intent = new Intent(context, FriendChatActivity.class);
        			     intent.putExtra("to_username", passenger);
        			     context.startActivity(intent);
    				}
    			}
    		});
        }

        // The remove button always gets the passenger-side code chosen above, including when state
        // is 8.
        CarownerButtonListen bListen = new CarownerButtonListen(
                viewHolder.connectButton, viewHolder.removeButton, context,
                passenger_state_code, orderId, App.getCurrentUser().getUsername());
        viewHolder.removeButton.setOnClickListener(bListen);
        viewHolder.callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialogStyle progress = ProgressDialogStyle.create(context);
				CommonUtils.callViaProxy((Activity)context, passenger, progress);
			}
		});

        return convertView;
    }

    class ViewHolder {

        public TextView nicknameView = null;
        public TextView dateView = null;
        public Button connectButton = null;
        public Button removeButton = null;
        public Button callButton = null;
        public TextView stateView = null;
        public ImageView headImage = null;
        public ImageView payformTag = null;
    }

    /**
     * Expects two Integer parameters: the first goes to updOrder as its first argument and the
     * second as its third, with the current username and an empty string filling the rest.
     */
    class UpdateState extends AsyncTask {

        /**
         * Created when the task is constructed, shown in onPreExecute before the background call
         * and dismissed at the end of handleResult.
         */
        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);

        @Override
        protected Object doInBackground(Object... params) {

            return updateOrder((Integer[]) params);
        }

        /**
         * Runs on the UI thread after doInBackground, so the toasts and the fragment reload happen
         * there.
         */
        protected void onPostExecute(Object result) {

            handleResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.setMessage("正在操作...");
            progressDialog.show();
        }

        protected RequestResult updateOrder(Integer... params) {

            return new UserLineApi().updOrder(params[0], App.getCurrentUser()
                    .getUsername(), params[1], "");
        }

        /**
         * Both branches toast the server message; only a correct result also reloads the
         * fragment's line info, and the dialog is dismissed either way.
         */
        protected void handleResult(RequestResult params) {

            super.onPostExecute(params);
            if (params.isCorrect()) {
                if (fragment != null) {
                    fragment.loadLineInfo();
                }
                Toast.makeText(context, params.getMsg(), Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, params.getMsg(), Toast.LENGTH_SHORT)
                        .show();
            }
            progressDialog.dismiss();
        }
    }

	public LineCarownerSignerFrament getFragment() {
		return fragment;
	}

	public void setFragment(LineCarownerSignerFrament fragment) {
		this.fragment = fragment;
	}
}

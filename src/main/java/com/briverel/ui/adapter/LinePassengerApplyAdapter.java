/*
 * Binds each map in a list to a row for the lines a passenger has applied to, showing the owner's
 * nickname, start and end stations, a one-off date or week days with start time, and the state
 * text. From the row's state it picks two command codes and gives the first two buttons
 * PassengerButtonListen instances carrying the order id, the current user and the owner's
 * username. The nickname and third button open a chat with the owner, and the fourth opens the
 * driving map for the line. The inner UpdateState task sends an order update in the background
 * and, on success, asks the LineActivity set through setActivity to reload its lines.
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
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.State;
import com.briverel.ui.DrivingMapManagerActivity;
import com.briverel.ui.FriendChatActivity;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.ui.LineActivity;
import com.briverel.ui.PassengerButtonListen;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;

/**
 * List of the lines a passenger has applied for.
 */
public class LinePassengerApplyAdapter extends BaseAdapter {

    private List<HashMap<String, Object>> items = null;
    private LayoutInflater inflater = null;
    Context context;
    /**
     * Handed to each listener during bind, so setActivity must be called before rows are bound for
     * those listeners to receive it; UpdateState reads it only when its result arrives.
     */
    private LineActivity activity = null;

    public LinePassengerApplyAdapter(Context context,
            List<HashMap<String, Object>> items) {

        this.items = items;
        this.inflater = (LayoutInflater) context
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
     * Every bind reassigns all listeners, since recycled row views still carry the listeners of
     * their previous row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.line_passenger_apply_item, null);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.firstButton = (Button) convertView
                    .findViewById(R.id.item_button1);
            viewHolder.secondButton = (Button) convertView
                    .findViewById(R.id.item_button2);
            viewHolder.thirdButton = (Button) convertView
            		.findViewById(R.id.item_button3);
            viewHolder.fourthButton = (Button) convertView
            		.findViewById(R.id.item_button4);
            viewHolder.nicknameView = ((TextView) convertView
                    .findViewById(R.id.line_passenger_apply_item_nickname));
            viewHolder.stationView = ((TextView) convertView
                    .findViewById(R.id.line_passenger_apply_item_station));
            viewHolder.dateView = ((TextView) convertView
                    .findViewById(R.id.line_passenger_apply_item_date));
            viewHolder.stateView = (TextView) convertView
                    .findViewById(R.id.line_passenger_apply_item_state);

            convertView.setTag(viewHolder);
        }

        // The holder's field is kept for the row, while the final local is what the map-button
        // closure captures; the holder is shared by recycled views, so its field changes when the
        // view is rebound.
        viewHolder.lineId = Integer.parseInt(this.items.get(position).get("lineId").toString());
        final int lineId = Integer.parseInt(this.items.get(position).get("lineId").toString());
        int state = Integer.parseInt(this.items.get(position).get("state")
                .toString());
        // Runs before the codes below are chosen and before the first button may be hidden.
        CommonUtils.updateCarpoolButtons(viewHolder.firstButton, viewHolder.secondButton,
                state);
        // Defaults are 4 and 108; state 8 gives 16 and 108, states 16 and 18 give 20 and 110, and
        // any other state keeps the defaults and hides the first button.
        int secondBtnCmd = 4;
        int firstBtnCmd = 108;
        if (state == 8) {
            secondBtnCmd = 16;
            firstBtnCmd = 108;
        } else if (state == 16) {
            secondBtnCmd = 20;
            firstBtnCmd = 110;
        } else if (state == 18) {
        	secondBtnCmd = 20;
            firstBtnCmd = 110;
        } else {
            viewHolder.firstButton.setVisibility(View.GONE);
        }

        int orderId = Integer.parseInt(this.items.get(position).get("orderId")
                .toString());
        viewHolder.orderId = orderId;
		HashMap publish_data = this.items.get(position);
        // The listener built with secondBtnCmd goes on the first button and the one with
        // firstBtnCmd on the second, so state 16 makes the first button send 20 and the second
        // send 110.
        PassengerButtonListen bListen = new PassengerButtonListen(
                viewHolder.firstButton,
                viewHolder.secondButton, context, secondBtnCmd, orderId, App.getCurrentUser()
                        .getUsername(), publish_data.get("username").toString());
        viewHolder.firstButton.setOnClickListener(bListen);
        // Setting the activity after attaching the listener still works because the button holds
        // this same listener object.
        bListen.setLineActivity(activity);

        bListen = new PassengerButtonListen(viewHolder.firstButton,
                viewHolder.secondButton, context, firstBtnCmd, orderId, App.getCurrentUser()
                        .getUsername(), publish_data.get("username").toString());
        viewHolder.secondButton.setOnClickListener(bListen);
        bListen.setLineActivity(activity);
        
        // Stores the row position as an Integer tag, the type tagClickListener casts the tag to.
        viewHolder.firstButton.setTag(position);
        viewHolder.firstButton.setTag(position);

        String stateDescription = State.getCurrentState(state,
                App.getCurrentUser().getRole());
        viewHolder.stateView.setText(stateDescription);
        String weekPeriod = this.items.get(position).get("weekPeriod")
                .toString();
        String nickname = this.items.get(position).get("nickname").toString();
        String username = this.items.get(position).get("username").toString();
        String startKey = this.items.get(position).get("startKey").toString();
        String endKey = this.items.get(position).get("endKey").toString();

        String startTime = this.items.get(position).get("startTime").toString();
        viewHolder.nicknameView.setText("车主：" + nickname);
        final String contact_name = username;
        
        // Opens a chat with the line owner, passing the owner's username as both the session key
        // and the recipient; the third button does the same.
        viewHolder.nicknameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,
						FriendChatActivity.class);
				intent.putExtra("session_key", contact_name);
				intent.putExtra(
						"to_username",
						contact_name);
				context.startActivity(intent);
			}
		});
		
        // "0" means a one-off date instead of a weekly period
        if (weekPeriod.equals("0")) {
            // Both branches drop the last three characters of the start time, so "07:45:00" shows
            // as "07:45".
            String date = this.items.get(position).get("startDate").toString();
            viewHolder.dateView.setText(date + "  "
                    + startTime.substring(0, startTime.length() - 3));
        } else {
            // weekPeriod must be numeric here or parseInt throws NumberFormatException; the value
            // "0" never reaches this branch.
            String week = GroundPublisherActivity.formatWeekDays(Integer
                    .parseInt(weekPeriod));
            viewHolder.dateView.setText(week + "  "
                    + startTime.substring(0, startTime.length() - 3));
        }

        viewHolder.stationView.setText(startKey + "--" + endKey);
        final String contact_owner = username;
		viewHolder.thirdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context,
						FriendChatActivity.class);
				intent.putExtra("session_key", contact_owner);
				intent.putExtra(
						"to_username",
						contact_owner);
				context.startActivity(intent);
			}
		});
		
		// Uses the captured lineId, so the map opens the line of the row bound when this listener
		// was set.
		viewHolder.fourthButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("line_id", lineId);
				intent.setClass(context,
						DrivingMapManagerActivity.class);
				context.startActivity(intent);
			}
		});
        return convertView;
    }

    public class ViewHolder {

        public Button firstButton, secondButton, thirdButton, fourthButton;

        public int orderId, lineId, index = 0;
        public TextView stateView = null;
        public TextView nicknameView = null;
        public TextView stationView = null;
        public TextView dateView = null;
    }
    
    /**
     * Casting the tag to Integer means any view given this listener must carry an Integer tag, or
     * a click throws ClassCastException.
     */
    View.OnClickListener tagClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((Integer) v.getTag()).intValue();
		}
	};

    class UpdateState extends AsyncTask {

        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);

        @Override
        protected Object doInBackground(Object... params) {

            // Each parameter is cast to Integer on its own, so execute needs at least two Integer
            // arguments, passed in the order updateOrder expects.
            return updateOrder((Integer) params[0], (Integer) params[1]);
        }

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
         * On a correct result the message is toasted before the activity reloads its lines; a
         * failed result only toasts, and the dialog is dismissed in both cases.
         */
        protected void handleResult(RequestResult params) {

            super.onPostExecute(params);
            if (params.isCorrect()) {
                Toast.makeText(context, params.getMsg(), Toast.LENGTH_SHORT)
                        .show();
                if(activity != null)
                	activity.loadLines();
            } else {
                Toast.makeText(context, params.getMsg(), Toast.LENGTH_SHORT)
                        .show();
            }
            progressDialog.dismiss();
        }
    }

	public LineActivity getActivity() {
		return activity;
	}

	public void setActivity(LineActivity activity) {
		this.activity = activity;
	}
}

/*
 * Shows a user's published routes, one map per row, with start and end keys, a departure time and
 * an optional via point. A weekPeriod of 0 marks a one-off trip, shown with its start date. Any
 * other value is turned into weekday text by GroundPublisherActivity.formatWeekDays. The current
 * user's role is read once in the constructor, so App must already have a current user. Rows are
 * recycled with a ViewHolder in the view tag.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.ui.GroundPublisherActivity;

import java.util.List;
import java.util.Map;

public class UserLineListAdapter extends BaseAdapter {
    List<Map<String, Object>> lines;
    private LayoutInflater inflater;
    private Context context;
    /**
     * lineId holds the parsed route "id" of the row last bound, readable through the view tag.
     */
    public class ViewHolder {
        public int lineId = 0;
        public TextView startStation = null;
        public TextView endStation = null;
        public TextView startTime = null;
        public TextView passStation = null;
        public LinearLayout passLayout;
    }

    public UserLineListAdapter(Context context, List<Map<String, Object>> lines) {
        this.lines = lines;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.role = App.getCurrentUser().getRole();
    }

    private int role;

    @Override
    public int getCount() {
        return this.lines.size();
    }

    @Override
    public Object getItem(int position) {
        return this.lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.user_line_list_item, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.startStation = (TextView) view.findViewById(R.id.ground_list_item_start_station);
            holder.endStation = (TextView) view.findViewById(R.id.ground_list_item_end_station);
            holder.startTime = (TextView) view.findViewById(R.id.ground_list_item_start_time);
            holder.passStation = (TextView) view.findViewById(R.id.ground_list_item_pass_station);
            holder.passLayout = (LinearLayout) view.findViewById(R.id.item_ll_pass);
            view.setTag(holder);
        }

        Map<String, Object> userLine = this.lines.get(position);
        // Unboxing a missing weekPeriod throws NullPointerException.
        int weekPeriod = (Integer) userLine.get("weekPeriod");

		if (weekPeriod == 0) {
			String date = userLine.get("startDate").toString();
			String time = userLine.get("startTime").toString();
			// Dropping the last three characters trims the seconds, so "08:30:00" becomes "08:30";
			// a time shorter than three characters throws.
			holder.startTime.setText(date + "  " + time.substring(0, time.length() - 3));
		} else {
            String weekDay = GroundPublisherActivity.formatWeekDays(weekPeriod);
            String time = userLine.get("startTime").toString();
            holder.startTime.setText(weekDay + "  " + time.substring(0, time.length() - 3));
		}

        String username = userLine.get("username").toString();
        String startStation = userLine.get("startKey").toString();
        String endStation = userLine.get("endKey").toString();
        CharSequence passStation = "无";
        // The via layout is shown only when "passKey" holds a non-null value. Otherwise it is
        // hidden, so a recycled row does not keep it visible.
        if (userLine.containsKey("passKey") && userLine.get("passKey") != null) {
            passStation = userLine.get("passKey").toString();
            holder.passLayout.setVisibility(View.VISIBLE);
        } else {
            holder.passLayout.setVisibility(View.GONE);
        }
        holder.startStation.setText(startStation);
        holder.endStation.setText(endStation);

        // Values of one character or less fall back to the placeholder. The default placeholder
        // itself has length 1, so a missing passKey also lands in the else branch.
        if (passStation.length() > 1) {
            holder.passStation.setText(passStation);
        } else {
            holder.passStation.setText("无");
        }
        // parseInt requires "id" to be an integer string; a missing "id" throws
        // NullPointerException.
        holder.lineId = Integer.parseInt(userLine.get("id").toString());


        return view;
    }
}

/*
 * Renders an order's progress timeline, where each map is one step. An empty map stands for a step
 * not yet reached and is drawn with a gray marker and hidden content. Reached steps get a green
 * marker, a state label from State.getCurrentState for the current user's role, the operate time
 * and the remark. Rows are recycled with a ViewHolder in the tag, and any exception while binding
 * is logged instead of propagated.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.model.State;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.MyLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class OrderDetailAdapter extends BaseAdapter {
    private List<Map<String, Object>> orders;
    private LayoutInflater mInflater;

    public OrderDetailAdapter(Context context, List<Map<String, Object>> items) {
        orders = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return orders.size();
    }

    public Object getItem(int position) {
        return orders.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.order_detail_item, null);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.remarkText = (TextView) view.findViewById(R.id.txt_remark);
            holder.stateText = (TextView) view.findViewById(R.id.txt_state);
            holder.timeText = (TextView) view.findViewById(R.id.txt_time);
            holder.tagIcon = (ImageView) view.findViewById(R.id.order_detail_tag);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.order_detail_content_layout);
            holder.insuranceIcon = (ImageView) view.findViewById(R.id.insurance_icon);
            view.setTag(holder);
        }

        try {
            Map<String, Object> order = orders.get(position);
            // INVISIBLE rather than GONE keeps the row's height, so pending steps take the same
            // space as reached ones.
            if (order.isEmpty()) {
                holder.tagIcon.setImageResource(R.drawable.order_detail_round_gray);
                holder.contentLayout.setVisibility(View.INVISIBLE);
            } else {
                // Status is compared as text, so both Integer 1 and "1" match. For example, status
                // 1 at position 0 for a role-1 user shows the insurance icon, while the same
                // status at position 2 hides it.
                if (order.get("status") != null && order.get("status").toString().equals("1")) {
                    // Insurance icon only on the first entry, for passengers (role 1)
                    if (position == 0 && App.getCurrentUser().getRole() == 1)
                        holder.insuranceIcon.setVisibility(View.VISIBLE);
                    else holder.insuranceIcon.setVisibility(View.GONE);
                } else holder.insuranceIcon.setVisibility(View.GONE);

                holder.tagIcon.setImageResource(R.drawable.order_detail_round_green);
                holder.contentLayout.setVisibility(View.VISIBLE);
                // parseInt throws for a missing or non-numeric state, and that exception lands in
                // the catch below.
                holder.stateText.setText(State.getCurrentState(Integer.parseInt(order.get("state").toString()), App.getCurrentUser().getRole()));
                // The value must be a java.util.Date object; a string there throws
                // ClassCastException.
                holder.timeText.setText(CommonUtils.formatDateMinute((Date) order.get("operateTime")));
                String remark = (String) order.get("remark");
                // A null or empty remark shows the fixed placeholder after the prefix. For
                // example, "" gives the placeholder and "late" gives "late".
                holder.remarkText.setText("留言：" + ((remark == null || remark.length() == 0) ? "无" : order.get("remark").toString()));
            }
        } catch (Exception ex) {
            // Binding stops at the first failure, so views after that point keep whatever the
            // recycled row last showed.
            MyLog.logException(this, ex);
        }

        return view;
    }


    public class ViewHolder {
        public TextView stateText = null;
        public TextView timeText = null;
        public TextView remarkText = null;
        public ImageView tagIcon = null;
        public ImageView insuranceIcon = null;
        public LinearLayout contentLayout = null;
    }
}

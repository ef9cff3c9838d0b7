/*
 * Shows the user's feedback entries, one map per row, and reveals a reply section only for entries
 * whose "status" is 1. Rows are recycled through a ViewHolder kept in the view tag. Each bind sets
 * the visibility of the reply block and of the point label explicitly, so a recycled row never
 * keeps the state of the entry it showed before.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.R;

import java.util.List;
import java.util.Map;

public class MyFeedBackAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> feedbacks;

    public MyFeedBackAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.feedbacks = items;
    }

    public int getCount() {
        return this.feedbacks.size() == 0 ? 0 : this.feedbacks.size();
    }

    public Object getItem(int position) {
        return feedbacks.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.my_feedback_list_item, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.feedbackContent = (TextView) view.findViewById(R.id.my_feedback_content);
            holder.feedbackTime = (TextView) view.findViewById(R.id.my_feedback_time);
            holder.replyContent = (TextView) view.findViewById(R.id.gm_feedback_content);
            holder.replyTime = (TextView) view.findViewById(R.id.gm_feedback_time);
            holder.replyLayout = (LinearLayout) view.findViewById(R.id.gm_feedback_layout);
            holder.pointText = (TextView) view.findViewById(R.id.add_point);
            view.setTag(holder);
        }

        holder.feedbackContent.setText(feedbacks.get(position).get("context").toString());
        String time = feedbacks.get(position).get("time").toString();
        // Keeps the first 16 characters, so a "yyyy-MM-dd HH:mm:ss" string is shown without
        // seconds; a shorter string throws StringIndexOutOfBoundsException.
        holder.feedbackTime.setText(time.substring(0, 16));
        // The null check must come first, because unboxing a missing "status" would throw
        // NullPointerException. A status stored as anything other than Integer throws
        // ClassCastException.
        if (feedbacks.get(position).get("status") != null && (Integer) feedbacks.get(position).get("status") == 1) {
            // Appending "" turns a null reply into the text "null" instead of throwing.
            holder.replyContent.setText(feedbacks.get(position).get("reply") + "");
            String replyTime = feedbacks.get(position).get("replyTime").toString();
            holder.replyTime.setText(replyTime.substring(0, 16));
            // A missing point value, or one of 0 or below, hides the reward label. For example,
            // "5" shows the label with 5 placed between its two fixed text parts.
            if (feedbacks.get(position).get("point") != null && Integer.parseInt(feedbacks.get(position).get("point").toString()) > 0) {
                holder.pointText.setText("奖励" + feedbacks.get(position).get("point").toString() + "积分");
                holder.pointText.setVisibility(View.VISIBLE);
            } else {
                holder.pointText.setVisibility(View.GONE);
            }
            holder.replyLayout.setVisibility(View.VISIBLE);
        } else {
            holder.replyLayout.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Caches the six child views that are looked up once per inflated row.
     */
    public class ViewHolder {
        public TextView feedbackContent = null;
        public TextView feedbackTime = null;
        public TextView replyContent = null;
        public TextView replyTime = null;
        public TextView pointText = null;
        public LinearLayout replyLayout = null;
    }

}

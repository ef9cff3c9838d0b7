/*
 * Shows system notifications as incoming chat bubbles with a fixed sender name and avatar, and
 * turns a tap on a bubble into navigation chosen by the notification's type. Types 2, 3 and 4 open
 * invitation, order or gift screens with the notification's JSON payload, after checking that the
 * current user's role fits. Any other type does nothing on tap. The constructor and the click
 * handler read App.getCurrentUser(), so App must have a current user before the adapter is
 * created.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Notify;
import com.briverel.model.UserInfo;
import com.briverel.ui.CarownerDetailActivity;
import com.briverel.ui.GiftEventDetailActivity;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.ui.OrderDetailActivity;

import org.json.JSONObject;

import java.util.List;

public class NotifyAssistAdapter extends BaseAdapter {
    Context context;
    private List<Notify> notifies;
    private LayoutInflater inflater;
    private String username;
    private UserInfo userInfo;

    public NotifyAssistAdapter(Context context, List<Notify> notifies) {
        this.context = context;
        this.notifies = notifies;
        this.inflater = LayoutInflater.from(context);
        // Read once here; a null current user at this point throws NullPointerException.
        this.username = App.getCurrentUser().getUsername();
    }

    public int getCount() {
        return notifies.size();
    }

    public Object getItem(int position) {
        return notifies.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Notify notify = notifies.get(position);
        View view = convertView;
        final ViewHolder holder;
        // Only a freshly inflated row gets a new holder and the assistant avatar; a recycled row
        // reuses both from its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.chatting_item_msg_text_left, null);

            holder.sendTime = (TextView) view.findViewById(R.id.tv_sendtime);
            holder.userName = (TextView) view.findViewById(R.id.tv_username);
            holder.chatContent = (TextView) view.findViewById(R.id.tv_chatcontent);
            holder.userHead = (ImageView) view.findViewById(R.id.iv_userhead);
            holder.userHead.setImageResource(R.drawable.head_assist);
            view.setTag(holder);
        } else holder = (ViewHolder) view.getTag();
        // The listener is replaced on each bind because it captures the final notify for this
        // position. Setting it only at inflation would open a previously shown notification from a
        // recycled row.
        holder.chatContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent;
                    // Type 2 opens the car owner detail screen with the raw JSON when the current
                    // role is 1. Otherwise a long toast asks the user to switch role.
                    if (notify.getType() == 2) {
                        // Invitations can only be handled as a passenger (role 1)
                        if (App.getCurrentUser().getRole() == 1) {
                            intent = new Intent(context, CarownerDetailActivity.class);
                            intent.putExtra("json_data", notify.getJsonData());
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(App.getContext(), "该邀请需要以乘客身份进行操作，请切换为乘客身份。",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (notify.getType() == 3) {
                        // A payload with a "role" field blocks navigation unless that role equals
                        // the current one. The toast text is picked by whether the required role
                        // is 2. Without the field, the order detail screen opens directly.
                        JSONObject jOrder = new JSONObject(notify.getJsonData());
                        boolean bExcute = true;
                        if (jOrder.has("role")) {
                            int nCorrectRole = jOrder.getInt("role");
                            if (nCorrectRole != App.getCurrentUser().getRole()) {
                                bExcute = false;

                                String txt = (nCorrectRole == 2) ? "该订单需要以车主身份进行操作，请切换为车主身份再到“行程管理”中进行处理。"
                                        : "该订单需要以乘客身份进行操作，请切换为乘客身份再到“行程管理”中进行处理。";
                                Toast.makeText(App.getContext(), txt, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (bExcute) {
                            intent = new Intent(context, OrderDetailActivity.class);
                            intent.putExtra("json_data", notify.getJsonData());
                            context.startActivity(intent);
                        }

                    } else if (notify.getType() == 4) {
                        // A JSON failure in this branch is caught here, and the tap ends without
                        // navigation.
                        try {
                            JSONObject json = new JSONObject(notify.getJsonData());
                            // Only a line-type event whose takeState is "untake" opens the
                            // publisher screen, passing the int "eventId" as "giftEventId". Any
                            // other takeState, or another takeType, goes to the gift detail screen
                            // instead.
                            if (json.has("takeType") && json.getString("takeType").equals("line")
                                    && json.has("takeState") && json.getString("takeState").equals("untake")) {
                                Intent intent2 = new Intent();
                                intent2.setClass(context, GroundPublisherActivity.class);
                                intent2.putExtra("giftEventId", json.getInt("eventId"));
                                context.startActivity(intent2);
                            } else {
                                Intent intent3 = new Intent(context, GiftEventDetailActivity.class);
                                intent3.putExtra("json_data", notify.getJsonData());
                                context.startActivity(intent3);
                            }
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                    // Catches JSON errors from the type 3 branch and any failure while starting an
                    // activity; the tap then does nothing beyond printing the stack trace.
                    ex.printStackTrace();
                }
            }
        });
        // replace removes every ".0" in the string, not just a trailing one; "12:30:00.0" becomes
        // "12:30:00".
        holder.sendTime.setText(notify.getBeginDate().replace(".0", ""));
        holder.userName.setText("多多小秘书");
        holder.chatContent.setText(notify.getContent());
        return view;
    }

    /**
     * Static holder of the four views found once per inflated row.
     */
    static class ViewHolder {
        public TextView sendTime;
        public TextView userName;
        public TextView chatContent;
        public ImageView userHead;
        public boolean showContent = true;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}

package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.UserMessage;
import com.briverel.model.UserInfo;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;

import java.util.List;

/**
 * Adapter for the message session list: name, last message, relative time, unread badge and head
 * image.
 */
public class FriendMsgAdapter extends BaseAdapter {


	private LayoutInflater inflater = null;
	private Context context;


	private List<UserMessage> messages;
	
	public FriendMsgAdapter(Context context,List<UserMessage> msgs) {
		super();
		this.messages = msgs;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		TextView name;
		TextView time;
		TextView msg;
		ImageView headImage;
		FrameLayout unreadCountLayout;
		TextView unreadCount;

		public ViewHolder() {}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friend_msg_list_item, null);
		}
		
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.time = (TextView) convertView.findViewById(R.id.item_time);
			holder.msg = (TextView) convertView.findViewById(R.id.item_msg);
			holder.headImage = (ImageView) convertView.findViewById(R.id.user_head_image);
			
			holder.unreadCountLayout = (FrameLayout) convertView.findViewById(R.id.item_unread_count_layout);
			holder.unreadCount = (TextView) convertView.findViewById(R.id.item_unread_count);
			convertView.setTag(holder);
		}
		final UserMessage msg = messages.get(position);
		
		/** 获取聊天消息未读数量并设置显示 */
		int unreadCount = 0;
		// Unread counts are read from the local database every time a row is bound.
		DBAdapter db = new DBAdapter(context);
		db.open();
		// Position 0 always shows the notification unread count, whatever session key that message
		// carries.
		if (position == 0) {
			unreadCount = db.getUnreadNotifyCount();
		} else {
			unreadCount = db.getUnreadCountBySession(msg.getSessionKey());
		}
		// A count of 1 to 99 is shown as a number (7 shows "7"), 100 or more shows "..", and 0
		// hides the badge.
		if (unreadCount > 0 && unreadCount < 100) {
			holder.unreadCountLayout.setVisibility(View.VISIBLE);
			holder.unreadCount.setText(unreadCount + "");
		} else if (unreadCount >= 100) {
			holder.unreadCountLayout.setVisibility(View.VISIBLE);
			holder.unreadCount.setText("..");
		} else {
			holder.unreadCountLayout.setVisibility(View.GONE);
		}
		
		
		String username;
		// The row shows the other party: the recipient when the current user sent the message,
		// otherwise the sender.
		if(msg.getUsername().equals(App.getCurrentUser().getUsername()))
			username = msg.getToUsername();
		else 
			username = msg.getUsername();
		int sex = 0;
		
		if (msg.getUserInfo() != null) {
			holder.name.setText(msg.getUserInfo().getNickname());
			sex = msg.getUserInfo().getSex();
		} else {
			// With no cached info, an 11-character username is shown as "拼客" plus its last four
			// characters, so "12345678901" becomes "拼客8901".
			if (username.length() == 11) {
				holder.name.setText("拼客" + username.substring(7));
			} else {
				holder.name.setText(username);
			}
			final TextView nameView = holder.name;
			// A later result is stored on the message, so the next bind takes the cached branch.
			// The text update is posted to the view so it runs on the UI thread.
			UserInfo info = UserInfo.getInfoFromDBorServer(username, false,
					new UserInfo.OnGetInfoListener() {
						public void onResult(UserInfo userInfo) {
							if (userInfo != null) {
								msg.setUserInfo(userInfo);
								nameView.post(new Runnable() {
									public void run() {
										nameView.setText(msg.getUserInfo()
												.getNickname());
									}
								});
							}
						}
					});
			// A result returned at once is applied immediately, including the sex used for the
			// head image.
			if (info != null) {
				msg.setUserInfo(info);
				holder.name.setText(msg.getUserInfo().getNickname());
				sex = info.getSex();
			}
		}
		holder.msg.setText(msg.getContent());
		holder.time.setText(CommonUtils.formatTimeAgo(msg.getTime()));
		// The "assist" sender gets a fixed head drawable; every other user is looked up by
		// username, with sex 0 when unknown.
		if(msg.getUsername().equals("assist")){
			holder.headImage.setImageResource(R.drawable.head_assist);
		}else{
			UserInfo.setUserHead(username, holder.headImage,sex,true);
		}
		return convertView;
	}

}

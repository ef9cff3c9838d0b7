/*
 * Turns a list of chat messages into rows, using a right-hand layout for the current user's
 * messages and a left-hand one for everyone else's. getItemViewType decides ownership by comparing
 * usernames. getView inflates or reuses the matching layout and caches its views in a ViewHolder.
 * Names and heads come from the current user for own rows and from peerInfo for the rest. The
 * adapter keeps the caller's list reference rather than a copy of its own.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.UserMessage;
import com.briverel.model.User;
import com.briverel.model.UserInfo;
import com.briverel.utils.CommonUtils;

import java.util.List;

/**
 * Chat rows: the peer's messages on the left, the current user's own on the right with their
 * send state.
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	/**
	 * The two values match getViewTypeCount's 2, so recycled rows are only handed back to rows of
	 * the same side and layout.
	 */
	private static final int TYPE_PEER = 0;
	private static final int TYPE_MINE = 1;

	private List<UserMessage> messages;
	private LayoutInflater inflater;
	private UserInfo peerInfo;

	public ChatMsgViewAdapter(Context context, List<UserMessage> messages) {
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The peer's name and sex for the left rows. It may change while the list is shown.
	 */
	public void setPeerInfo(UserInfo peerInfo) {
		this.peerInfo = peerInfo;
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

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A message counts as mine only when its username equals the current user's, compared
		// case-sensitively.
		return messages.get(position).getUsername().equals(App.getCurrentUser().getUsername())
				? TYPE_MINE : TYPE_PEER;
	}

	static class ViewHolder {
		TextView sendTime;
		TextView userName;
		TextView chatContent;
		ImageView userHead;
		TextView state;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserMessage msg = messages.get(position);
		boolean mine = getItemViewType(position) == TYPE_MINE;
		ViewHolder holder;
		// Inflated without a parent. A reused convertView already has this row's layout, since the
		// view type decides both.
		if (convertView == null) {
			convertView = inflater.inflate(mine ? R.layout.chatting_item_msg_text_right
					: R.layout.chatting_item_msg_text_left, null);
			holder = new ViewHolder();
			holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.userName = (TextView) convertView.findViewById(R.id.tv_username);
			holder.chatContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.state = (TextView) convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.sendTime.setText(CommonUtils.formatTimeAgoWithClock(msg.getTime()));
		holder.chatContent.setText(msg.getContent());
		if (mine) {
			User me = App.getCurrentUser();
			holder.userName.setText(me.getNickname());
			UserInfo.setUserHead(me.getUsername(), holder.userHead, me.getSex(), false);
			// 1 is still sending, 3 failed; sent and stored messages show no state.
			int sendState = msg.getSendState();
			// Any state other than 1 sets the failure text, which only becomes visible for 3.
			holder.state.setVisibility(sendState == 1 || sendState == 3 ? View.VISIBLE : View.GONE);
			holder.state.setText(sendState == 1 ? "发送中..." : "发送失败");
		} else {
			String username = msg.getUsername();
			// Without peerInfo the row shows the raw username and passes sex -1 to setUserHead.
			int sex = -1;
			if (peerInfo != null) {
				holder.userName.setText(peerInfo.getNickname());
				sex = peerInfo.getSex();
			} else {
				holder.userName.setText(username);
			}
			UserInfo.setUserHead(username, holder.userHead, sex, true);
		}
		return convertView;
	}
}

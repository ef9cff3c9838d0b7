/*
 * Lists Contact entries as rows of friend_contacter_list_item, each showing a name, a signature
 * and a head image. Each row first shows the contact's own nickname and an empty signature. It
 * then asks UserInfo.getInfoFromDBorServer for the friend's record; if one comes back, that
 * record's nickname and sign replace the defaults, and its sex is used for the head image.
 * UserInfo.setUserHead then loads the picture by friend id, with sex left at 0 when no record was
 * found.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.model.UserInfo;

import java.util.List;

public class FriendContacterAdapter extends BaseAdapter {


	private LayoutInflater inflater = null;
	private Context context;


	private List<Contact> contacts;
	
	public FriendContacterAdapter(Context context,List<Contact> contacts) {
		super();
		this.contacts = contacts;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder{
		public TextView name = null;
		public ImageView headImage = null;
		public TextView sign = null;

		public ViewHolder() {}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.friend_contacter_list_item, null);
		}
		// The holder is created and tagged only for rows that do not already have one, so recycled
		// rows skip the view lookups.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.item_name);
			holder.headImage = (ImageView) convertView.findViewById(R.id.user_head_image);
			holder.sign = (TextView) convertView.findViewById(R.id.item_sign);
			convertView.setTag(holder);
		}
		Contact contact = contacts.get(position);
		int sex = 0;

		holder.name.setText(contact.getNickname());
		// Clearing the signature stops a recycled row from keeping the previous contact's text
		// when no record is found.
		holder.sign.setText("");
		/** 尝试查询DB信息 */
		UserInfo info = UserInfo.getInfoFromDBorServer(contact.getFriend(), false, null);
		if(info != null){
			holder.name.setText(info.getNickname());
			holder.sign.setText(info.getSign());
			sex = info.getSex();
		}
		// This call runs whether or not a record was found, always keyed by the friend id rather
		// than by the nickname.
		UserInfo.setUserHead(contact.getFriend(), holder.headImage,sex,true);
		return convertView;
	}

}

/*
 * Feeds a list of NearUser records to an AdapterView by inflating one user_list_item row per entry
 * and filling in its name, sex label, signature and head image. Rows are recycled through
 * convertView. Each row keeps a ViewHolder in its tag, so its four child views are looked up once
 * per inflated row rather than on every bind.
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
import com.briverel.api.model.NearUser;
import com.briverel.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {
	
	private List<NearUser> users;
	private LayoutInflater inflater;
	private Context context;

	public UserListAdapter(Context context, List<NearUser> users) {
		this.users = users;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// A null list becomes an empty one, so getCount returns 0 and no other method needs a null
		// check.
		if(users == null)
			this.users = new ArrayList<NearUser>();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.user_list_item, null);
		}
		// A recycled row already carries its holder, so only a freshly inflated row, whose tag is
		// null, gets a holder built and stored.
		ViewHolder tag = (ViewHolder) v.getTag();
		if (tag == null) {
			tag = new ViewHolder();
			tag.nameView = (TextView) v.findViewById(R.id.item_name);
			tag.headView = (ImageView) v.findViewById(R.id.user_head_image);
			tag.sexView = (TextView) v.findViewById(R.id.item_sex);
			tag.signView = (TextView) v.findViewById(R.id.item_sign);
			v.setTag(tag);
		}
		NearUser user = users.get(position);
		tag.nameView.setText(user.getNickname());
		// Sex 0 shows 女, and every other value, including unexpected codes, shows 男.
		tag.sexView.setText(user.getSex() == 0 ? "女" : "男");
		tag.signView.setText(user.getSign());
		UserInfo.setUserHead(user.getUsername(), tag.headView,
				user.getSex(), false);
		return v;
	}

	class ViewHolder {
		public TextView nameView = null;

		public TextView signView = null;

		public TextView sexView = null;

		public ImageView headView = null;
	}

}

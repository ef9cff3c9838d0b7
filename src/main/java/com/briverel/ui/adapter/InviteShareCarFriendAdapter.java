/*
 * Lists friends from a list of Contact objects, each with a checkbox, and keeps the chosen ones in
 * a caller-supplied list of the values returned by getFriend. toggleSelection flips one entry and
 * updates its checkbox only if that row is on screen. selectAll and clearSelection change the list
 * without touching any view. getView first fills the row from the Contact and then overrides the
 * name and sign with the user info looked up for that friend, also using its sex for the head
 * image.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.model.UserInfo;

import java.util.List;

public class InviteShareCarFriendAdapter extends BaseAdapter {

	private List<Contact> contacts;
	private Context context;

	private ListView listView = null;
	private LayoutInflater inflater = null;
	
    /**
     * Shared with the caller and changed in place; getView derives every checkbox state from it.
     */
    private List<String> selectedFriends = null;

	public InviteShareCarFriendAdapter(Context context, List<Contact> contacts, List<String> selectedFriends, ListView listView)
	{
		super();
		this.contacts = contacts;
		this.selectedFriends = selectedFriends;
		this.listView = listView;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public void toggleSelection(int position) {

		// Toggle the selection status of the friend at the given position and refresh its view
        String friend = contacts.get(position).getFriend();
		
		Boolean selected_new = false;
		// Membership decides the direction: a present friend is removed, and an absent friend is
		// added and marked checked.
		if (selectedFriends.contains(friend))
		{
			selectedFriends.remove(friend);
		}
		else
		{
			selectedFriends.add(friend);
			selected_new = true;
		}
		
		// Off-screen rows return early below and show the new state when getView next binds them.
		int firstVisPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();  
		int wantedChild = position - firstVisPosition;
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			return;
		}
		View wantedView = listView.getChildAt(wantedChild);
		
		ViewHolder holder = (ViewHolder)wantedView.getTag();
		holder.checkBox.setChecked(selected_new);
		
	}

	public void selectAll() {

		// Add every friend to the selection
		for(int i = 0 ; i < contacts.size(); i++)
		{
			String friend = contacts.get(i).getFriend();
			
			
			// Friends already in the list are skipped, so this loop adds no duplicates.
			if (!selectedFriends.contains(friend))
			{
				selectedFriends.add(friend);
			}
		}

	}
	
	public void clearSelection() {
		selectedFriends.clear();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null)
		{	
			convertView = inflater.inflate(R.layout.invite_sharecar_friend_list_item, null);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder(); 
			holder.nameText = (TextView)convertView.findViewById(R.id.item_name);
			holder.headImage = (ImageView)convertView.findViewById(R.id.user_head_image);
			holder.signText = (TextView)convertView.findViewById(R.id.item_sign);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.contacter_item_imageview_check);
			convertView.setTag(holder);
		}
		
		Contact contact = contacts.get(position);
		
		holder.nameText.setText(contact.getNickname());
		// Stays 0 when no user info is found and is then passed to setUserHead.
		int sex = 0;
		// 从本地数据库或服务器获取用户信息
		UserInfo userInfo = UserInfo.getInfoFromDBorServer(contact.getFriend(),false,null);
		// When the lookup returns null, the Contact's nickname set above remains.
		if (userInfo != null) {
			holder.nameText.setText(userInfo.getNickname());
			holder.signText.setText(userInfo.getSign());
			sex = userInfo.getSex();
		}
		UserInfo.setUserHead(contact.getFriend(), holder.headImage, sex, true);
		// Recomputed on every bind so a recycled row never keeps the previous friend's checkbox
		// state.
		holder.checkBox.setChecked(selectedFriends.contains(contact.getFriend()));
		
		return convertView;
	}


    class ViewHolder
    {
    	public TextView nameText = null;//昵称
    	public ImageView headImage = null;//头像
    	public TextView signText = null;//个性描述
    	public CheckBox checkBox = null;//是否选中

    	public ViewHolder() {}
    }

}

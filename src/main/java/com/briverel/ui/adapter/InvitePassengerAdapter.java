/*
 * Binds a list of HashMap entries describing lines into rows of invite_passenger_list_item, each
 * with a name, a start--end station text and a checkbox. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag. Besides filling the views, it copies the username, id and an
 * end-empty flag onto the holder so they travel with the row view. The checked state is read from
 * each entry's own "isCheck" value rather than from a separate selection list.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.R;

import java.util.HashMap;
import java.util.List;

public class InvitePassengerAdapter extends BaseAdapter {

	private List<HashMap<String, Object>> items;
	private Context context;
    private LayoutInflater inflater = null;
    ListView listView = null;
    
    public InvitePassengerAdapter(Context context,
			List<HashMap<String, Object>> items,ListView listView) {
		super();
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null)
		{	
			convertView = inflater.inflate(R.layout.invite_passenger_list_item, null);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder(); 
			holder.nameText = (TextView)convertView.findViewById(R.id.invite_passenger_list_item_name);
			holder.stationText = (TextView)convertView.findViewById(R.id.invite_passenger_list_item_station);
			holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.invite_passenger_list_item_layout);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.invite_passenger_list_item_check);
			convertView.setTag(holder);
		}
		
		// lineName, startKey, endKey, username and id must all be present, because a missing key
		// throws on toString.
		String line = items.get(position).get("lineName").toString();
		String startstation = items.get(position).get("startKey").toString();
		String endstation = items.get(position).get("endKey").toString();
		
		// An empty endKey yields text such as "A--" with nothing after the dashes.
		holder.stationText.setText(startstation+"--"+endstation);
		holder.nameText.setText(line);
		holder.username = items.get(position).get("username").toString();

		//改变CheckBox的可选状态
        boolean isCheck = false;
		// A missing "isCheck" key counts as unchecked, and a present value must be a Boolean.
		if(items.get(position).containsKey("isCheck") && (Boolean)items.get(position).get("isCheck"))
		{
			isCheck = true;
		}
		holder.checkBox.setChecked(isCheck);
		
		// endEmpty is set to true only when endKey is the empty string.
		holder.endEmpty = false;
		if(items.get(position).get("endKey").toString().equals(""))
		{
			holder.endEmpty = true;
		}
				
		// id must parse as an integer.
		holder.id = Integer.parseInt(items.get(position).get("id").toString());

		return convertView;
	}
	
	public List<HashMap<String,Object>> getItems()
	{
		// Returns null rather than an empty list when the list is null or empty, so callers have
		// to check for null.
		if(null != items && items.size()>0)
		{
			return items;
		}
		else {
			return null;
		}
		
	}

    public class ViewHolder
    {
    	public TextView nameText = null;//自助名称
    	public TextView stationText = null;//出发点
    	public LinearLayout itemLayout = null;
    	public CheckBox checkBox = null;//是否选中
    	public int id = 0;//id
    	public String username = null;
    	public boolean endEmpty = false;
    }

}

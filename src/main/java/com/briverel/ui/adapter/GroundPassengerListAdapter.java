/*
 * Binds a list of passenger ride entries, each a map of string keys to values, into rows of the
 * ground_passenger_list_item layout. getView reuses a recycled row when given one and caches the
 * row's child views in a ViewHolder stored as the row's tag. It then fills in the time, stations,
 * nickname, sex icon, price and head image from the map at that position. The adapter keeps the
 * caller's list rather than a copy, so changes to that list show after notifyDataSetChanged.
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
import com.briverel.model.UserInfo;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroundPassengerListAdapter extends BaseAdapter {
	List<Map<String, Object>> items = null;
	private Context context;
    private LayoutInflater inflater = null;
	
    public GroundPassengerListAdapter(Context context,
			List<Map<String, Object>> items) {
		super();
		this.items = items;
		// A null list becomes an empty list, so getCount and getItem work on an empty adapter
		// instead of on a null field.
		if(null == this.items)
		{
			this.items = new ArrayList<Map<String,Object>>();
		}
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		// An empty list yields 0, and any exception while reading the size also leaves the count
		// at 0.
		int count = 0;
		try
		{
			if (items.size() != 0)
				count = items.size();
		}catch(Exception e)
		{
			
		}

		return count;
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
			convertView = inflater.inflate(R.layout.ground_passenger_list_item, null);
		}
		
		// A freshly inflated row has no tag yet, so the holder is built once per row and reused
		// each time that row is recycled.
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder(); 
			holder.startStation = (TextView)convertView.findViewById(R.id.ground_list_item_start_station);
			holder.endStation = (TextView)convertView.findViewById(R.id.ground_list_item_end_station);
			holder.headImage = (ImageView)convertView.findViewById(R.id.user_head_image);
			holder.startTime = (TextView)convertView.findViewById(R.id.ground_list_item_start_time);
			holder.nameText = (TextView)convertView.findViewById(R.id.ground_list_item_name);
			holder.sexImage = (ImageView)convertView.findViewById(R.id.user_sex);
			holder.priceText = (TextView)convertView.findViewById(R.id.ground_list_item_price);
			convertView.setTag(holder);
		}
		
		// weekPeriod must be an Integer. A value of 0 marks a one-off trip shown with its date,
		// and any other value is a weekly pattern turned into text by formatWeekDays.
		int differentCategory = (Integer)items.get(position).get("weekPeriod");
		
		if(differentCategory == 0)
		{						
			String startDay = items.get(position).get("startDate").toString();
			String startTime = items.get(position).get("startTime").toString();
			// Drops the last three characters, so "08:30:00" becomes "08:30". A value shorter than
			// three characters throws here.
			startTime = startTime.substring(0, startTime.length()-3);
			holder.startTime.setText(startDay+"  "+startTime);
		}
		else
		{
			String weekDay = GroundPublisherActivity.formatWeekDays(differentCategory);
			String startTime = items.get(position).get("startTime").toString();
			startTime = startTime.substring(0, startTime.length()-3);
			holder.startTime.setText(weekDay+"  "+startTime);
		}
		
		String nickName = items.get(position).get("nickname").toString();
		String username = items.get(position).get("username").toString();
		
		String startstation = MapUtils.stripProvinceAndCity(items.get(position).get("startKey").toString());
		String endstation = MapUtils.stripProvinceAndCity(items.get(position).get("endKey").toString());
		
		String sex = items.get(position).get("sex").toString();

		// sex must parse as an integer. A value of 0 picks the female icon, and every other value
		// picks the male icon.
		if(Integer.parseInt(sex) == 0)
		{
			holder.sexImage.setImageResource(R.drawable.user_sex_female);
		}
		else
		{
			holder.sexImage.setImageResource(R.drawable.user_sex_male);
		}
		holder.startStation.setText(startstation);
		holder.endStation.setText(endstation);
		holder.nameText.setText(nickName);
		
		// A cost of -1, or one that fails to parse, shows the fixed label instead of a price.
		// Otherwise a cost of "30" shows as "￥30元".
		try {
			if(Integer.parseInt(items.get(position).get("cost").toString())
					==
					-1){
				holder.priceText.setText("电议");
			}
			else {
				holder.priceText.setText("￥"+items.get(position).get("cost").toString()+"元");
			}
		}
		catch (Exception e){
			holder.priceText.setText("电议");
		}
		
		// The same parsed sex value is passed with the username to choose the head image.
		UserInfo.setUserHead(username, holder.headImage, Integer.parseInt(sex), false);

		// Stored on the holder, and so on the row's tag, so the entry id travels with the recycled
		// row view; id must parse as an integer.
		holder.id = Integer.parseInt(items.get(position).get("id").toString());
		
		return convertView;
	}

    public class ViewHolder
    {
    	public TextView startStation = null;//出发点
    	public TextView endStation = null;//目的点
    	public TextView startTime = null;//时间，包括人周期信息人时间信息
    	public TextView nameText = null;//乘客名称
    	public TextView priceText = null;//价格
    	public ImageView headImage = null;//用户头像
    	public ImageView sexImage = null;//乘客性别
    	public int id = 0;//填车id
    }

}

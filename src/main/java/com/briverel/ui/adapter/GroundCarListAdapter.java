/*
 * Renders ride listings, held as maps with string keys, into ground_car_list_item rows. getView
 * reads each field by key, converts it through DataUtils or toString, and writes stations,
 * departure text, name, price, sex icon, rating and head image into a holder built by
 * createViewHolder. The holder also stores the listing id and the computed rating, so code that
 * has a row view can read them back from its tag. Keys read with toString directly (username,
 * startKey, endKey, startTime, id, plus startDate when weekPeriod is 0) must be present in every
 * map.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.model.UserInfo;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.utils.DataUtils;
import com.briverel.utils.MapUtils;
import com.briverel.utils.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroundCarListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	private Context context;

	
	List<Map<String, Object>> maps;
	
	/**
	 * The map list is stored by reference even when it is null.
	 */
	public GroundCarListAdapter(Context context,List<Map<String,Object>> carLines) {
		super();
		maps = carLines;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		if(carLines == null){
			new ArrayList<Map<String, Object>>();
		}
	}
	
	@Override
	public int getCount() {
		int count = 0;
		// If maps is null, the exception is caught here and the list reports zero rows.
		try {
			if(maps.size()!=0){
				count = maps.size();
			}
		} catch (Exception e) {}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return maps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		
		public TextView  startStation = null;
		public TextView  endStation = null;
		public TextView  startTime = null;
		public TextView  name = null;
		public TextView  price = null;
		public ImageView sexIcon = null;
		public RatingBar ratingBar = null;
		public ImageView headImage = null;
		
		public int id ;
		public float rating;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ground_car_list_item, null);
		}
		
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			// createViewHolder also sets the tag, so later reuses of this row skip the lookups.
			holder = createViewHolder(convertView);
		}
		
		Map<String, Object> map = maps.get(position);
		int weekPeriod = DataUtils.toInt(map.get("weekPeriod"));
		String nickname =  DataUtils.toStr(map.get("nickname"));
		String phone = map.get("username").toString(); // 司机通过 username 来获取头像
		String startKey = MapUtils.stripProvinceAndCity(map.get("startKey")
				.toString());
		String endKey = MapUtils.stripProvinceAndCity(map.get("endKey")
				.toString());
		int sex = DataUtils.toInt(map.get("sex"));
		// The rating defaults to 2.5 and is replaced by orderRating divided by orderCount only
		// when both keys exist and orderRating is nonzero; for example, 9 over 2 gives 4.5.
		float rating = 2.5f;
		if(map.containsKey("orderCount") && map.containsKey("orderRating")){
			int orderCount = DataUtils.toInt(map.get("orderCount"));
			float orderRating = DataUtils.toFloat(map.get("orderRating"));
			if(orderRating != 0){
				rating = orderRating / orderCount;
			}
		}
		
		
		// weekPeriod 0 means a dated trip shown with startDate; any other value is turned into
		// weekday text by GroundPublisherActivity.formatWeekDays. Both branches drop three
		// characters from startTime, so an 8-character time shows its first 5.
		if(weekPeriod==0){
			String startDate = map.get("startDate").toString() ;
			String startTime = map.get("startTime").toString();

			holder.startTime.setText(startDate + "  " + startTime.substring(0, startTime.length()-3));
		}else{
			String startDate = GroundPublisherActivity.formatWeekDays(weekPeriod);
			String startTime = map.get("startTime").toString();
			holder.startTime.setText(startDate + "  " + startTime.substring(0, startTime.length()-3));
		}
		
		// The null checks allow a layout without these views; sex 0 shows the female icon and
		// every other value shows the male one.
		if(holder.sexIcon != null){
			if(sex==0){
				holder.sexIcon.setImageResource(R.drawable.user_sex_female);
			}else{
				holder.sexIcon.setImageResource(R.drawable.user_sex_male);
			}
		}
		
		if(holder.ratingBar != null){
			holder.ratingBar.setRating(rating);
		}
		
		holder.startStation.setText(startKey);
		holder.endStation.setText(endKey);
		holder.name.setText(nickname);
		
		
		// cost 为 -1 时显示电议
		try {
			// A cost of -1 shows the 电议 label, while 30 shows as ￥30元; a missing or non-integer
			// cost throws inside the try and falls back to the same label.
			if(Integer.parseInt(maps.get(position).get("cost").toString())==-1){
				holder.price.setText("电议");
			}else{
				holder.price.setText("￥"+ maps.get(position).get("cost").toString()+"元");
			}
		} catch (Exception e) {
			holder.price.setText("电议");
		}
		UserInfo.setUserHead(phone, holder.headImage,sex,false);
		// The id must parse as an int; it is kept in the holder together with the rating so the
		// row's tag can identify the listing.
		holder.id = Integer.parseInt(map.get("id").toString());
		holder.rating = rating;
	
		return convertView;
	}
	

	private ViewHolder createViewHolder(View v) {
		ViewHolder viewHolder = new ViewHolder();
		try {
			viewHolder.startStation = (TextView) v.findViewById(R.id.ground_list_item_start_station);
			viewHolder.endStation = (TextView) v.findViewById(R.id.ground_list_item_end_station);
			viewHolder.headImage = (ImageView) v.findViewById(R.id.user_head_image);
			viewHolder.startTime = (TextView) v.findViewById(R.id.ground_list_item_start_time);
			viewHolder.name = (TextView) v.findViewById(R.id.ground_list_item_name);
			viewHolder.price = (TextView) v.findViewById(R.id.ground_list_item_price);
			viewHolder.ratingBar = (RatingBar) v.findViewById(R.id.ground_list_item_rating);
			viewHolder.sexIcon = (ImageView) v.findViewById(R.id.user_sex);
			
			v.setTag(viewHolder);
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		return viewHolder;
	}
	
	
	
}

/*
 * Binds a list of Evaluate records to rows of evaluate_list_item. getView reuses a recycled row
 * when one is given and caches its child views in a ViewHolder stored as the row's tag. It then
 * fills each row with a nickname prefixed by a label picked from the current user's role, the
 * comment text, a label and icon derived from the rate, and a shortened date. The adapter keeps
 * the caller's list by reference and makes no copy.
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
import com.briverel.api.model.Evaluate;

import java.util.List;

public class EvaluateListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private Context context;
	
	private int role;
	List<Evaluate> evaluates;

	public EvaluateListAdapter(Context context,List<Evaluate> evaluates) {
		super();
		this.evaluates = evaluates;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		
		role = App.getCurrentUser().getRole();
	}
	
	@Override
	public int getCount() {
		return evaluates.size();
	}

	@Override
	public Object getItem(int position) {
		return evaluates.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so an item's id changes when items before it are inserted
		// or removed.
		return position;
	}

	public class ViewHolder {
		public TextView  nickname = null;
		public TextView  evaluate = null;
		public TextView  content = null;
		public TextView  date = null;
		public ImageView evaluateImage= null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.evaluate_list_item, null);
		}
		// A freshly inflated row has no tag yet, so the child views are looked up only once, and
		// recycled rows hand back the cached holder.
		holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.nickname = (TextView) convertView.findViewById(R.id.txt_nickname);
			holder.evaluate = (TextView) convertView.findViewById(R.id.txt_evaluate);
			holder.content = (TextView) convertView.findViewById(R.id.txt_content);
			holder.evaluateImage = (ImageView) convertView.findViewById(R.id.img_evaluate);
			holder.date = (TextView) convertView.findViewById(R.id.txt_date);
			convertView.setTag(holder);
		}
		Evaluate evaluate = evaluates.get(position);
		String nickname = "";
		int imageId = R.drawable.evaluate_good;
		String evaluateText = "好评";
		// The role is read again on every bind: role 2 gets the first prefix and every other role
		// gets the second.
		if(App.getCurrentUser().getRole() == 2){
			nickname = "车主：";
		}else{
			nickname = "乘客：";
		}
		holder.nickname.setText(nickname+evaluate.getNickname());
		holder.content.setText(evaluate.getComment());
		
		// Rate 3 selects the medium icon and label and rate 1 the bad ones; any other value, such
		// as 5 or 0, keeps the good defaults set above.
		if(evaluate.getRate()==3){
			imageId = R.drawable.evaluate_normal;
			evaluateText = "中评";
		}else if(evaluate.getRate()==1){
			imageId = R.drawable.evaluate_bad;
			evaluateText = "差评";
		}
		holder.evaluate.setText(evaluateText);
		// The last two characters of the date are dropped, so a 21-character value shows as its
		// first 19.
		holder.date.setText(evaluate.getDate().substring(0, evaluate.getDate().length()-2));
		holder.evaluateImage.setImageResource(imageId);
		return convertView;
	}
}

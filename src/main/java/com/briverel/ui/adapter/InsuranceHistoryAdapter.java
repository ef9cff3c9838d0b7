/*
 * Shows a list of InsurancePeople as rows of name and ID card number from the
 * insurance_history_list_item layout. getView reuses recycled rows and looks up the child views
 * once per row into a ViewHolder kept in the row's tag. It then binds the person at the requested
 * position. The list passed to the constructor is held, not copied, so getCount and getItem follow
 * its current contents.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.InsurancePeople;

import java.util.List;

public class InsuranceHistoryAdapter extends BaseAdapter {

    private List<InsurancePeople> people;
	private Context context;
	private ListView listView;
    private LayoutInflater inflater = null;

	public InsuranceHistoryAdapter(List<InsurancePeople> items, Context context, ListView listView) {
		super();
		this.people = items;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
	}

	@Override
	public int getCount() {
		// The list must not be null, because no empty-list fallback is made in the constructor.
		return people.size();
	}

	@Override
	public Object getItem(int position) {
		return people.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null)
		{	
			convertView = inflater.inflate(R.layout.insurance_history_list_item, null);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		// Only a newly inflated row lacks a holder, so findViewById runs once per row rather than
		// once per bind.
		if (holder == null) {
			holder = new ViewHolder(); 
			holder.nameText = (TextView)convertView.findViewById(R.id.txt_name);
			holder.idCardText = (TextView)convertView.findViewById(R.id.txt_id_card);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}

		InsurancePeople people = this.people.get(position);

		holder.nameText.setText(people.getName());
		holder.idCardText.setText(people.getiDCardNo());


		// The tag is rewritten on every bind because a recycled row can move to a different
		// position.
		holder.deleteButton.setTag(position);

		return convertView;
	}
	
	
	View.OnClickListener deleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

		}
	};
	
    public class ViewHolder
    {
    	public TextView nameText = null;//名字
    	public TextView idCardText = null;//身份证
    	public ImageView deleteButton = null;//删除

    	private ViewHolder() {}
    }

}

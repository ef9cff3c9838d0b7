/*
 * Shows the selected InsurancePeople as removable rows and deletes an entry when its row's delete
 * button is tapped. getView binds the name and ID card number and tags the delete button with the
 * row position. The shared deleteListener reads that tag and removes the element from the caller's
 * list. It then tells two activities to refresh and redraws and resizes the list view.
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
import com.briverel.ui.InsurancePeopleActivity;
import com.briverel.ui.OldPassengerAddOrderActivity;
import com.briverel.utils.CommonUtils;

import java.util.List;

public class InsurancePeopleSelectedAdapter extends BaseAdapter {

    /**
     * The caller's list itself, so removals made by the listener are visible to whoever passed it
     * in.
     */
    List<InsurancePeople> people;
	private Context context;
	ListView listView;
    private LayoutInflater inflater = null;

	public InsurancePeopleSelectedAdapter(List<InsurancePeople> items, Context context, ListView listView) {
		super();
		this.people = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
	}

	@Override
	public int getCount() {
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
			convertView = inflater.inflate(R.layout.insurance_people_selected_item, null);
		}
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder(); 
			holder.nameText = (TextView)convertView.findViewById(R.id.txt_name);
			holder.idCardText = (TextView)convertView.findViewById(R.id.txt_id_card);
			holder.deleteButton = (ImageView)convertView.findViewById(R.id.btn_delete);
			// The listener is attached only once per inflated row, and the position it acts on
			// comes from the tag reset below on every bind.
			holder.deleteButton.setOnClickListener(deleteListener);
			convertView.setTag(holder);
		}

		InsurancePeople people = this.people.get(position);

		holder.nameText.setText(people.getName());
		holder.idCardText.setText(people.getiDCardNo());


		holder.deleteButton.setTag(position);

		return convertView;
	}
	
	
	View.OnClickListener deleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Unboxing to int makes the next call List.remove(int), which removes by index rather
			// than by object.
			int position = (Integer) v.getTag();
			people.remove(position);
			// Runs after the removal, so these refreshes see the shortened list.
			OldPassengerAddOrderActivity.refreshInsurancePeople();
			InsurancePeopleActivity.updatePassengerCount();
			notifyDataSetChanged();
			// Called after notifyDataSetChanged so the list view is resized to its children for
			// the new row count.
			CommonUtils.setListViewHeightByChildren(listView);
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

/*
 * Daily task list: each row shows the task name and a pending marker, and only the row at the
 * selected position shows its detail section. Each row's action view opens a screen chosen by the
 * task id, using the context passed to the constructor.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.UserTask;
import com.briverel.ui.CenterIntegralTask;
import com.briverel.ui.FriendActivity;

import java.util.List;

public class DailyTaskAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<UserTask> tasks;
	Context context;
	/**
	 * -1 matches no row, so every detail section stays hidden; the constructor sets the value from
	 * its caller.
	 */
	private int selectedPosition = -1;// 选中的位置
	
	public DailyTaskAdapter(Context context, List<UserTask> tasks,
			int selectedPos) {
		this.tasks = tasks;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.selectedPosition = selectedPos;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return tasks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.center_daily_task_list_item, null);
		}
		ViewHolder holer = (ViewHolder) convertView.getTag();
		if (holer == null) {
			holer = new ViewHolder();
			holer.icon = (ImageView) convertView.findViewById(R.id.daily_task_icon);
			holer.name = (TextView) convertView.findViewById(R.id.daily_task_text);
			holer.stateView = (TextView) convertView.findViewById(R.id.daily_task_state_text);
			holer.contentLayout = (LinearLayout) convertView.findViewById(R.id.daily_task_layout_content);
			holer.content = (TextView) convertView.findViewById(R.id.daily_task_content);
			holer.doTaskView = (TextView) convertView.findViewById(R.id.daily_task_dotask);
			convertView.setTag(holer);
		}
		// Declared final so the click listener below can capture the task for this position.
		final UserTask task = tasks.get(position);
		holer.name.setText(task.getTaskName());
		// A task state of 0 shows "未完成"; any other value leaves the state text empty.
		if (task.getTaskStaet()==0) {
			holer.stateView.setText("未完成");
		} else {
			holer.stateView.setText("");
		}
		
		// Both branches must set visibility because a recycled view may still show the state of
		// the row it held before.
		if (position==selectedPosition) {
			holer.contentLayout.setVisibility(View.VISIBLE);
		}else{
			holer.contentLayout.setVisibility(View.GONE);
		}
		holer.content.setText(task.getDetail());
		
		// A new listener is attached on every bind, so a recycled row always acts on the task now
		// shown in it rather than an earlier one.
		holer.doTaskView.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// Task id 1 opens CenterIntegralTask. Id 2 opens FriendActivity with the
				// "isInteraction" marker. Any other id does nothing.
				switch (task.getTaskId()) {
				case 1:{
					intent = new Intent(context, CenterIntegralTask.class);
				}break;
				case 2:{
					intent = new Intent(context, FriendActivity.class);
					intent.putExtra("isInteraction", "isInteraction");
				}break;
				default:
					break;
				}
				if (intent != null) {
					context.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}
	

	class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView stateView;
		public LinearLayout contentLayout;
		public TextView content;
		public TextView doTaskView;

		public ViewHolder() {
		}
	}

}

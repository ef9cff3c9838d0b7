/*
 * Shows a car owner's lines in a list and lets each row switch its line between open and closed or
 * look up matching passenger lines. getView reads each row from a map of string keys, caches the
 * row's child views in a ViewHolder stored as the view tag, and attaches two click handlers. The
 * state button runs UpdateState, an AsyncTask that calls UserLineApi.updateCarline off the UI
 * thread and then reloads through whichever of the activity or fragment was set, writes the new
 * state into the row map and redraws. The other button searches on a plain thread, puts the result
 * list in the app-wide data under "searchListMap" and starts SearchLineActivity.
 */
package com.briverel.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.ui.LineCarownerMyLineActivity;
import com.briverel.ui.LineCarownerMyLineFragMent;
import com.briverel.ui.SearchLineActivity;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.OperateDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCarownerMyLineAdapter extends BaseAdapter {

	/**
	 * Each map must hold id, lineName, weekPeriod, startKey, endKey, startTime and lineState, plus
	 * startDate when weekPeriod is "0"; values are read with toString(), so a missing key throws a
	 * NullPointerException while the row is drawn.
	 */
	private List<HashMap<String, Object>> lines;

	private LayoutInflater inflater;
	
	/**
	 * Either or both may stay null; handleResult only reloads through the ones set with
	 * setActivity or setFragment.
	 */
	private LineCarownerMyLineActivity activity;
	private LineCarownerMyLineFragMent fragment;
	
	Context context;
	
	public LineCarownerMyLineAdapter(Context context, List<HashMap<String, Object>> lines) {
		this.lines = lines;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.line_carowner_myline_item, null);

		}

		// A recycled row already carries its holder as the tag, so the findViewById lookups run
		// only once per inflated view.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.lineName = (TextView) convertView.findViewById(R.id.line_carowner_myline_item_linename);
			holder.station = (TextView) convertView.findViewById(R.id.line_carowner_myline_item_station);
			holder.date = (TextView) convertView.findViewById(R.id.line_carowner_myline_item_date);
			holder.checkButton = (Button) convertView.findViewById(R.id.line_carowner_myline_item_checkbox);
			holder.deleteButton = (Button) convertView.findViewById(R.id.line_carowner_myline_item_delete);

			convertView.setTag(holder);
		}
		
		holder.lineId=Integer.parseInt(lines.get(position).get("id").toString());
		String line_name = lines.get(position).get("lineName").toString();
		final String weekPeriod = lines.get(position).get("weekPeriod").toString();
		String start_key = lines.get(position).get("startKey").toString();
		String end_key = lines.get(position).get("endKey").toString();
		String start_time = lines.get(position).get("startTime").toString();
		//如果是单程  显示成日期
		if(weekPeriod.equals("0")){
			String startDate =  lines.get(position).get("startDate").toString();
			// Drops the last three characters of the start time, e.g. "08:30:00" (length 8) gives
			// substring(0, 5) = "08:30"; a string shorter than three characters throws.
			String timePeriod  = start_time.substring(0, start_time.length()-3);
			holder.date.setText(startDate+"  "+timePeriod);
		//如果是周期性  显示星期几
		}else{
			// For a periodic line weekPeriod must parse as an int, which is passed to
			// GroundPublisherActivity.formatWeekDays for the day label.
			String formatWeekDays=GroundPublisherActivity.formatWeekDays(Integer.parseInt(weekPeriod));
			String timePeriod  = start_time.substring(0, start_time.length()-3);
			holder.date.setText(formatWeekDays+" "+timePeriod);
		}
		holder.lineName.setText(line_name);
		holder.station.setText(start_key + "--" + end_key);
		
		final int lineState=Integer.parseInt(lines.get(position).get("lineState").toString());
		final int lineId = Integer.parseInt(lines.get(position).get("id").toString());
		
		// lineState 0 means open: the button offers closing and sends state 1. Any other value
		// offers activation and sends 0.
		int newState = 0;
		// 当前是打开状态就显示关闭按钮 否则就显示激活按钮
		if (lineState == 0) {
			holder.checkButton.setText("关闭");
			newState = 1;
		} else {
			holder.checkButton.setText("激活");
		}

		// The anonymous listeners can only capture final locals, so newState is copied once its
		// value is settled.
		final int finalNewState = newState;

		holder.checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reactivating a one-off line (weekPeriod "0") first asks for a new date and time
				// through OperateDialog and sends its value map as the fourth task parameter;
				// periodic lines send null.
				if (lineState != 0) {
					if(weekPeriod.equals("0")){
						//选择日期时间
						OperateDialog.showDialog(context, "选择日期时间", "", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								OperateDialog view=(OperateDialog)dialog;
								Map<String, Object> map = view.getValues();
								new UpdateState().execute(lineId, finalNewState, position, map);
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
					}else{
						new UpdateState().execute(lineId, finalNewState, position, null);
					}
				} else {
					// Closing a line always goes through a confirmation dialog before the task
					// starts.
					MsgDialog.showConfirmDialog(context, "操作确认", "您的操作将关闭此线路", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new UpdateState().execute(lineId, finalNewState, position, null);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			}
		});
		
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialogStyle dialog = ProgressDialogStyle.create(context);
	    		dialog.setMessage("正在搜索匹配线路...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						UserLineApi api = new UserLineApi();
						// The lookup runs on a new thread with the row's line id; result is final
						// so the UI-thread runnable below can read it.
						final com.briverel.api.model.RequestResult result = api.searchPsgLineByCarLine(lineId);
						if (result.isCorrect()) {
							List<HashMap<String,Object>> list = (List<HashMap<String,Object>>) result.getObj("psgLines");
							// The matching list travels through the app-wide data map rather than
							// the intent.
							App.getGlobalData().put("searchListMap", list);
							Intent intent = new Intent();
							intent.setClass(context, SearchLineActivity.class);
			    			context.startActivity(intent);
						} else {
							((Activity)context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
								}
							});
							
						}
						dialog.dismiss();
					}
				}).start();
				// Shown right after the thread starts and dismissed by the thread on both the
				// success and the error path.
				dialog.show();
				
			}
		});

		return convertView;
	}

	/**
	 * Parameters in order: line id, new state, row position, and the date/time map or null.
	 */
	class UpdateState extends AsyncTask {

		private int newState;

		/**
		 * Created with the task, so each execute() gets its own progress dialog.
		 */
		ProgressDialogStyle dialog = ProgressDialogStyle.create(context);
		
		@Override
		protected Object doInBackground(Object... params) {
			return requestUpdate(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在操作...");
			dialog.show();
		}

		/**
		 * Holds the row position taken from params[2]; handleResult uses it to index lines.
		 */
		private int carownerLineId;

		protected RequestResult requestUpdate(Object... params) {
			carownerLineId = (Integer) params[2];
			newState = (Integer) params[1];
			UserLineApi api = new UserLineApi();
			Map<String, Object> param = (Map<String, Object>) params[3];
			// Sends the current user's name, the line id, the new state and the optional date/time
			// map.
			return api.updateCarline(App.getCurrentUser().getUsername(), (Integer) params[0], (Integer) params[1],param);
		}

		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			if (result.isCorrect()) {
				// 刷新线路
				if (activity != null) {
					activity.loadCarList();
					LineCarownerMyLineAdapter.this.notifyDataSetChanged();
				}
				if (fragment != null) {
					fragment.loadCarList();
				}
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
				lines.get(carownerLineId).put("lineState", newState);
				LineCarownerMyLineAdapter.this.notifyDataSetChanged();
			} else {
				Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}

	}

	/**
	 * Per-row cache of child views, kept as the convertView tag.
	 */
	public class ViewHolder {
		public int lineId;
		public int flag = 0;
		public TextView lineName = null;
		public TextView station = null;
		public TextView date = null;
		public Button checkButton = null;
		public Button deleteButton = null;
	}



	public LineCarownerMyLineActivity getActivity() {
		return activity;
	}

	/**
	 * Must be called for a successful state change to reload the list through the activity.
	 */
	public void setActivity(LineCarownerMyLineActivity activity) {
		this.activity = activity;
	}

	public void setFragment(LineCarownerMyLineFragMent fragment) {
		this.fragment = fragment;
	}
}

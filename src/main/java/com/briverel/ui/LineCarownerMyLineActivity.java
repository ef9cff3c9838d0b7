/*
 * Shows the signed-in car owner's own lines in a pull-to-refresh list, and lets the owner open a
 * line or remove it. Every load goes through loadCarList, which starts a GetCarList task. That
 * task fetches the lines for App's current username off the main thread and then replaces the list
 * adapter. A long press asks for confirmation and then runs an UpdateState task, which reloads
 * through loadCarList on success or shows the server message on failure. initViews has to run
 * before initListeners, because the listeners attach to the views that initViews looks up.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerMyLineAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carowner mylines.
 * 
 */
public class LineCarownerMyLineActivity extends BaseActivity{
	private RelativeLayout listViewLayout;
	private ListView listView ;
	/**
	 * The wrapper that handles the refresh gestures; listView holds the inner list it wraps, and
	 * adapters and item listeners go on that inner list.
	 */
	private PullToRefreshListView pullToRefreshListView ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置界面控件
		setContentView(R.layout.line_carowner_myline_activity);
		// initViews assigns listView and pullToRefreshListView, and initListeners dereferences
		// both, so swapping these two calls throws a NullPointerException.
		initViews();
		initListeners();
	}

	private void initViews() {
		//初始化PullListView
		pullToRefreshListView = new PullToRefreshListView(this);
		
		//初始化listView
		listViewLayout = (RelativeLayout) this.findViewById(R.id.listview_layout);
		pullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.line_myline_listview);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(false);
	    // getRefreshableView returns the ListView inside the wrapper; all adapter, divider and
	    // click settings below act on it, not on the wrapper.
	    listView = pullToRefreshListView.getRefreshableView();
	    listView.setFadingEdgeLength(0);
		listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
		// setDividerHeight takes pixels, so the gap is 12 px whatever the screen density.
		listView.setDividerHeight(12);
		
		listView.setSelector(R.drawable.transparent);
		// A cache color hint of 0 is transparent, which lets the row background show while
		// scrolling instead of a solid fill.
		listView.setCacheColorHint(0);
		
		// The shared header's title is a Button, so it is looked up and cast as one here.
		Button btn = (Button) this.findViewById(R.id.common_header_tv_title);    //设置标题栏
		btn.setText("我的线路管理");
		
		// 设置顶部的返回按钮
		ImageButton btnLoginBack = (ImageButton) findViewById(R.id.btn_back);
		btnLoginBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	//获取数据
	public void loadCarList()
	{
		/*---- 以下是有网络请求的开启异步处理方式-----*/
		new GetCarList()
					.execute();
	}
	
	/**
	 * 获取车辆信息
	 */
	class GetCarList extends AsyncTask<String, Integer, RequestResult>
	{
		/** 进度条控件*/
		ProgressDialogStyle dialog = ProgressDialogStyle
				.create(LineCarownerMyLineActivity.this);
		
		/**
		 * Runs on a worker thread; requestCarLines makes the blocking call, so no view may be
		 * touched from here.
		 */
		@Override
		protected RequestResult doInBackground(String... params) {
			return requestCarLines(params);
		}

		/**
		 * Runs back on the main thread, which is why handleResult is free to swap adapters and end
		 * the refresh.
		 */
		@Override
		protected void onPostExecute(RequestResult result) {
			//处理结果
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//提示
			dialog.setMessage("正在获取...");
		}

		/** 获取车主线路*/
		protected RequestResult requestCarLines(String[] params)
		{
			UserLineApi ulA = new UserLineApi();
			// App.getCurrentUser() must return a user here, or the call throws on the worker
			// thread before any request is made.
			RequestResult result = ulA.getMyCarLine(App.getCurrentUser().getUsername());
			return result;
		}
		
		//处理结束返回的结果
		@SuppressWarnings({"unchecked", "unused"})
		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			try {
				// Both branches rebuild the adapter and end the refresh in the same way; when the
				// server reports failure, the list is emptied rather than left with its previous
				// rows.
				if (result.isCorrect()) {
					//解析结果参数，并获取obj
					List<HashMap<String, Object>> obj = ((List<HashMap<String, Object>>)result.getObj("myCarLine"));
				
					// A fresh adapter is built on each load, so the whole list is replaced instead
					// of merged with the old rows.
					LineCarownerMyLineAdapter lcmla = new LineCarownerMyLineAdapter(LineCarownerMyLineActivity.this, obj);
					lcmla.setActivity(LineCarownerMyLineActivity.this);
					
					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					// Asks the list's parent to re-measure, because the row count can change from
					// one load to the next.
					listView.getParent().requestLayout();
					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();
					// The whole set arrives in one response, so the list is marked as having
					// nothing more to load.
					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);

				} else {
					List<HashMap<String, Object>> obj = new ArrayList<HashMap<String,Object>>();
					
					LineCarownerMyLineAdapter lcmla = new LineCarownerMyLineAdapter(LineCarownerMyLineActivity.this, obj);
					lcmla.setActivity(LineCarownerMyLineActivity.this);
					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					listView.getParent().requestLayout();
					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();
					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
				}
				// Reached after either branch; an exception thrown earlier skips it and goes to
				// the catch.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//初始化监听器
	public void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Relies on each row view's tag being a LineCarownerMyLineAdapter.ViewHolder; any
				// other tag makes this cast throw.
				LineCarownerMyLineAdapter.ViewHolder holder = (LineCarownerMyLineAdapter.ViewHolder)view.getTag();
				
				Intent intent = new Intent(LineCarownerMyLineActivity.this, CarownerDetailActivity.class);
				// The line id stored in the row's holder is passed to the detail screen under the
				// key id.
				intent.putExtra("id", holder.lineId);
				intent.putExtra("is_self", true); //转到车主详情页面，标记为车主自己查看
				startActivity(intent);			
			}
		});
		
		//listview长按事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				//该行记录
				@SuppressWarnings("unchecked")
				final Map<String, Object> itemmap = (Map<String, Object>) parent.getItemAtPosition(position);
				
				// Nothing is sent until the user confirms; the second listener only closes the
				// dialog.
				MsgDialog.showConfirmDialog(LineCarownerMyLineActivity.this, "操作确认", "您将删除此线路"
						, new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								// Arguments are positional: 0 is the line id, 1 is the state value
								// 4, 2 is the row position, and 3 is a null map. requestUpdate
								// reads them by these indices, so the two must stay in step. A
								// missing id throws NullPointerException and non-numeric id text
								// throws NumberFormatException.
								new UpdateState().execute((Integer.parseInt(itemmap.get("id").toString())), 4
										, position, null);
								dialog.dismiss();
							}
						}, new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				// Returning true consumes the long press, so the item click listener does not also
				// fire for it.
				return true;
			}
		});
		
		// Pull-down and pull-up both run the same full reload.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				LineCarownerMyLineActivity.this.loadCarList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				LineCarownerMyLineActivity.this.loadCarList();
			}
		});
		PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
		// Placed after setOnRefreshListener, so the listener is already in place when the widget
		// starts this refresh.
		pullToRefreshListView.doPullRefreshing(true, 800);

	}
	
	/**
	 * 修改车辆线路状态
	 * */
	class UpdateState extends AsyncTask<Object, Integer, RequestResult>
	{
		/** 进度条控件*/
		ProgressDialogStyle dialog = ProgressDialogStyle
				.create(LineCarownerMyLineActivity.this);
		
		/**
		 * Copied from the execute arguments in requestUpdate, on the worker thread.
		 */
		private int position;
		private int state;
		
		@Override
		protected RequestResult doInBackground(Object... params) {
			return requestUpdate(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			//处理结果
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//提示
			dialog.setMessage("正在操作...");
			// Shown before the background call starts and dismissed in handleResult once the
			// result is back.
			dialog.show();
		}

		/** 修改线路状态*/
		@SuppressWarnings("unchecked")
		protected RequestResult requestUpdate(Object[] params)
		{
			// Integer casts hold because the ints passed to execute are autoboxed to Integer in
			// the Object varargs.
			position = (Integer) params[2];
			state = (Integer) params[1];
			
			UserLineApi ulA = new UserLineApi();
			// params[3] is handed on as it stands, and the long-press path passes null for it.
			RequestResult result = ulA.updateCarline(App.getCurrentUser().getUsername(), (Integer)params[0], (Integer)params[1], (Map<String, Object>)params[3]);
			
			return result;
		}
		
		//处理结束返回的结果
		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			try {
				if (result.isCorrect()) {
					// On success the list is refetched through loadCarList, which starts a
					// separate GetCarList task instead of editing rows locally.
					loadCarList();
				} else {
					// On failure the server's message is shown and the current rows stay as they
					// were.
					Toast.makeText(LineCarownerMyLineActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	// 页面显示时，每次都刷新线路信息
	@Override
	public void onResume() {
		// loadCarList only queues an AsyncTask, whose result is posted back to the main thread, so
		// running it before super.onResume does not change when the list gets filled.
		loadCarList(); //获取我的线路，并初始化listview
		super.onResume();
	}
}

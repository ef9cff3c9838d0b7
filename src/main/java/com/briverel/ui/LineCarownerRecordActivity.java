/*
 * Lists the current user's order history in a pull-to-refresh list and opens an order's details on
 * tap. loadRecords starts a GetCarList task, which fetches the orders for App's current username
 * and role off the main thread and then puts in a new LineCarownerRecordAdapter. When the server
 * reports failure, an empty adapter takes its place. Loading starts from onResume and from the
 * refresh listener, and initViews must run before initListeners because the listeners attach to
 * the views it looks up.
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

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerRecordAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carowner record.
 * 
 */
public class LineCarownerRecordActivity extends BaseActivity {
	private RelativeLayout listViewLayout;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置界面控件
		setContentView(R.layout.line_carowner_record_activity);
		initViews();
		initListeners();
	}

	private void initViews() {
		// 初始化PullListView
		pullToRefreshListView = new PullToRefreshListView(this);

		// 初始化listView
		listViewLayout = (RelativeLayout) this
				.findViewById(R.id.listview_layout);
		// The layout's line_record_listview is the wrapper used from here on; its inner ListView
		// receives the adapter and the click listener.
		pullToRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.line_record_listview);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(false);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		listView.setDivider(getResources().getDrawable(
				R.drawable.listview_divider_bg));
		// The divider height is in pixels, the same 12 px gap that the my-lines screen uses.
		listView.setDividerHeight(12);

		listView.setSelector(R.drawable.transparent);
		// A transparent cache color hint keeps the row background visible while the list scrolls.
		listView.setCacheColorHint(0);

		Button btn = (Button) this.findViewById(R.id.common_header_tv_title); // 设置标题栏
		btn.setText("历史载客记录");

		// 设置顶部的返回按钮
		ImageButton btnLoginBack = (ImageButton) findViewById(R.id.btn_back);
		btnLoginBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// 页面显示时，每次都刷新记录
	@Override
	public void onResume() {
		super.onResume();
		// loadRecords only queues a task, so the result arrives after resume no matter where in
		// onResume it is called.
		loadRecords();
	}

	// 获取数据
	public void loadRecords() {
		/* ---- 以下是有网络请求的开启异步处理方式----- */
		new GetCarList().execute();

	}

	// 初始化监听器
	public void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast expects each row's tag to be a LineCarownerRecordAdapter.ViewHolder; a
				// row without one throws here.
				LineCarownerRecordAdapter.ViewHolder holder = (LineCarownerRecordAdapter.ViewHolder) view
						.getTag();

				Intent intent = new Intent(LineCarownerRecordActivity.this,
						OrderDetailActivity.class);
				// The order id, line id and evaluated flag all come from the tapped row's holder,
				// not from the adapter's data list.
				intent.putExtra("order_id", holder.orderId);
				intent.putExtra("line_id", holder.lineId);
				intent.putExtra("isEvaluate", holder.isEvaluate); //是否已评价
				startActivity(intent);
			}
		});

		// Pull-down and pull-up both refetch the full history.
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Do work to refresh the list here.
						LineCarownerRecordActivity.this.loadRecords();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						LineCarownerRecordActivity.this.loadRecords();
					}
				});
		PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
		// Set last, so the refresh listener above already exists when this refresh starts.
		pullToRefreshListView.doPullRefreshing(true, 800);

	}

	/**
	 * 获取历史订单
	 */
	class GetCarList extends AsyncTask<String, Integer, RequestResult> {
		/** 进度条控件 */
		ProgressDialogStyle dialog = ProgressDialogStyle
				.create(LineCarownerRecordActivity.this);

		@Override
		protected RequestResult doInBackground(String... params) {
			// Runs on a worker thread; only the network call happens here, and the views are
			// updated in onPostExecute.
			return requestRecords(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			// 处理结果
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 提示
			dialog.setMessage("正在获取...");
		}

		/** 获取所有订单 */
		protected RequestResult requestRecords(String[] params) {
			UserLineApi ulA = new UserLineApi();
			// The username and the role both come from App.getCurrentUser(), which must return a
			// user on this worker thread.
			RequestResult result = ulA.getAllOrder(App.getCurrentUser().getUsername(),
					App.getCurrentUser().getRole());
			return result;
		}

		// 处理结束返回的结果
		@SuppressWarnings({ "unchecked", "unused" })
		protected void handleResult(RequestResult result) {
			super.onPostExecute(result);
			try {
				// The order rows are read from the result under the key list; the cast is
				// unchecked, so a payload that is not a List throws here and falls into the catch.
				if (result.isCorrect()) {
					// 解析结果参数，并获取obj
					List<HashMap<String, Object>> obj = ((List<HashMap<String, Object>>) result
							.getObj("list"));
					
					// A new adapter is built on each load, so the history is always fully
					// replaced.
					LineCarownerRecordAdapter lcmla = new LineCarownerRecordAdapter(
							LineCarownerRecordActivity.this, obj);
					
					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					// The parent re-measures because the number of rows can change between loads.
					listView.getParent().requestLayout();

					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();

					// The full history comes in one response, so the list is marked as complete.
					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
				} else {
					// On a failed response an empty list is shown, so rows from an earlier load do
					// not linger.
					List<HashMap<String, Object>> obj = new ArrayList<HashMap<String, Object>>();

					LineCarownerRecordAdapter lcmla = new LineCarownerRecordAdapter(
							LineCarownerRecordActivity.this, obj);
					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					listView.getParent().requestLayout();

					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();

					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
				}
				// Runs after either branch; an exception thrown earlier jumps to the catch
				// instead.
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
}

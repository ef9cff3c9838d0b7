/*
 * Shows the signed-in user's orders in a pull-to-refresh list and lets them open one or go publish
 * a line. onCreateView binds the views and calls setListeners. The list is then fetched by a fresh
 * GetCarList task on every onResume and on every pull in either direction. GetCarList calls
 * UserLineApi.getAllOrder off the main thread with the user's name and role. Back on the main
 * thread it builds a new LinePassengerApplyLogAdapter, either over the returned maps or over an
 * empty list with a hint shown.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LinePassengerApplyLogAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinePassengerRecordFragMent extends Fragment{
	
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private RelativeLayout listLayout;
	private Button publishButton;
	private TextView hintText;
	private LinearLayout hintLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		refreshListView = new PullToRefreshListView(getActivity());
		View view =  inflater.inflate(R.layout.line_carowner_record_activity, container, false);
		listLayout = (RelativeLayout)view.findViewById(R.id.listview_layout);
		hintText = (TextView)view.findViewById(R.id.txt_hint);
		hintLayout = (LinearLayout)view.findViewById(R.id.layout_hint);
		publishButton = (Button)view.findViewById(R.id.btn_publish_line);
		refreshListView = (PullToRefreshListView) view.findViewById(R.id.line_record_listview);
		// Pull-up and scroll-to-end loading are switched off, leaving pull-down as the refresh
		// gesture.
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setScrollLoadEnabled(false);
		listView = refreshListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		// Rows are separated by a 12-pixel drawable divider. A cache colour hint of 0
		// (transparent) and a transparent selector keep the background visible while scrolling and
		// tapping.
		listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
		listView.setDividerHeight(12);
		listView.setSelector(R.drawable.transparent);
		listView.setCacheColorHint(0);
		// setListeners dereferences the views bound above, so it must run after these lookups.
		setListeners();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means that coming back from OrderDetailActivity or
		// GroundPublisherActivity shows the current list without a manual pull.
		loadCarList();
	}
	
	public void loadCarList() {
		// Each call starts a new task, because an AsyncTask instance can be executed only once.
		new GetCarList().execute();
	}
	
	public void setListeners() {
		
		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GroundPublisherActivity.class);
				startActivity(intent);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the ids from the row's tag, so every row view produced by the adapter must
				// carry a LinePassengerApplyLogAdapter.ViewHolder as its tag, or this cast fails.
				LinePassengerApplyLogAdapter.ViewHolder viewHolder = (LinePassengerApplyLogAdapter.ViewHolder) view.getTag();
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("order_id", viewHolder.orderId);
				intent.putExtra("line_id", viewHolder.lineId);
				getActivity().startActivity(intent);
			}
			
		});
		
		// Set a listener to be invoked when the list should be refreshed.
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Both directions run the same full reload, since the list has no paging.
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCarList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadCarList();
			}
		});

		PullToRefreshListView.setLastUpdateTime(refreshListView);
		refreshListView.doPullRefreshing(true, 800L);
	}
	
	class GetCarList extends AsyncTask<String, Void, RequestResult>{
		
		/**
		 * Created when the task is constructed, which happens on the main thread inside
		 * loadCarList, so getActivity is read there rather than on the worker thread.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(getActivity());
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取...");
		}
		
		@Override
		protected RequestResult doInBackground(String... params) {
			// Runs on a worker thread; only the network call happens here, and all view work waits
			// for onPostExecute.
			return fetchOrders(params);
		}
		
		@Override
		protected void onPostExecute(RequestResult result) {
			showResult(result);
		}
		
		protected RequestResult fetchOrders(String... params) {
			UserLineApi api = new UserLineApi();
			// The current App user is read on each run, so a user switch is reflected on the next
			// load.
			RequestResult result = api.getAllOrder(App.getUser().getUsername(),
					App.getUser().getRole());
			return result;
		}
		
		protected void showResult(RequestResult result) {
			super.onPostExecute(result);
			try {
				// A null result is handled like any other failed request.
				if (result != null && result.isCorrect()) {
					// Assumes the result carries a list of maps under "list"; any other type
					// throws a ClassCastException that the outer catch only prints.
					List<Map<String, Object>> maps = (List<Map<String, Object>>) result
							.getObj("list");
					LinePassengerApplyLogAdapter adapter = new LinePassengerApplyLogAdapter(
							getActivity(), maps);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					// Completing both refresh directions resets the widget whichever gesture
					// started the load, and setHasMoreData(false) marks the list as complete.
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
					hintLayout.setVisibility(View.GONE);
				} else {
					// On failure the list is replaced with an empty adapter, so rows from an
					// earlier load do not stay on screen.
					List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
					LinePassengerApplyLogAdapter adapter = new LinePassengerApplyLogAdapter(
							getActivity(), maps);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
					hintLayout.setVisibility(View.VISIBLE);
					// Code 4000 is the one failure whose server message is shown; every other
					// failure, and a null result, gets the fixed prompt inviting the user to
					// publish a line.
					if(result != null && result.getCode() == 4000) {
						hintText.setText(result.getMsg());
					}else {
						hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
					}
				}
				// Dismissal sits after both branches, so it is skipped when an exception is thrown
				// above.
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}

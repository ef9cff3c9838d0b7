/*
 * Shows one line's name, route and departure time, taken from the hosting activity's intent
 * extras, above a pull-to-refresh list of applications fetched for the owner id. onCreateView
 * inflates the layout, wires the views and listeners, then calls loadLineInfo, which rereads the
 * extras, stores ownerId and lineId, and starts a GetList task. GetList rebuilds the list adapter
 * and shows the operate button only when the server reports a positive confirmCount. Pressing that
 * button runs UpdateState with lineId; on success the button is hidden and loadLineInfo reloads
 * everything, so lineId and ownerId are only meaningful after loadLineInfo has run at least once.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerSignerAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineCarownerSignerFrament extends Fragment{

	/**
	 * Read from the int extra "id" in loadLineInfo; it is the query key for GetList and is passed
	 * to every adapter built here.
	 */
	private int ownerId;

	private RelativeLayout listviewLayout;

	private PullToRefreshListView pullListView;
	private ListView listView;


	private Button operateButton;

	private TextView lineNameText;//线路名称
	private TextView lineRouteText;//线路途径
	private TextView lineTimeText;//发车时间
	/**
	 * Parsed from the string extra "lineId" in loadLineInfo and sent by the operate button; it
	 * stays 0 until loadLineInfo has run.
	 */
	int lineId;
	/**
	 * Count from the last successful list response; it decides whether the operate button is
	 * visible.
	 */
	private int confirmCount;

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullListView = new PullToRefreshListView(getActivity());
		rootView = inflater.inflate(R.layout.line_carowner_signer_activity, container, false);
		// initViews must run first because bindListeners and loadLineInfo dereference the views it
		// looks up.
		initViews(rootView);
		bindListeners();
		loadLineInfo();
		return rootView;
	}

	public void onResume(){
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The view check keeps a visibility change that arrives before onCreateView from touching
		// views that don't exist yet; after that, every time the page becomes visible the header
		// and list are reloaded.
		if(isVisibleToUser && lineNameText !=null){
			loadLineInfo();
		}
	}

	/**
	 * 初始化视图
	 */
	public void initViews(View view) {

		operateButton = (Button) view.findViewById(R.id.operate_button);

		lineNameText = (TextView) view.findViewById(R.id.line_signer_line_name);//线路名称
		lineRouteText = (TextView) view.findViewById(R.id.line_signer_line_route);//线路途径
		lineTimeText = (TextView) view.findViewById(R.id.line_signer_line_time);//发车时间

		listviewLayout = (RelativeLayout) view
				.findViewById(R.id.listview_layout);

		pullListView = (PullToRefreshListView) view.findViewById(R.id.line_signer_listview);
		// Only pull-down refresh is used; pull-up and scroll loading are turned off, matching
		// setHasMoreData(false) after each load.
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(false);

		listView = pullListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
		listView.setDividerHeight(12);
		listView.setSelector(R.drawable.transparent);
		listView.setCacheColorHint(0);
	}

	/**
	 * 控件监听
	 */
	public void bindListeners() {
		operateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the current lineId together with the fixed second argument 100 to
				// updateCarline in UpdateState.
				new UpdateState().execute(lineId,100);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
									long id) {
				Intent intent = new Intent();
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) adapter
						.getItemAtPosition((int) id);
				intent.putExtra("line_id",
						Integer.parseInt(map.get("lineId").toString()));
				intent.putExtra("order_id",
						Integer.parseInt(map.get("orderId").toString()));
				intent.setClass(getActivity(), OrderDetailActivity.class);
				startActivity(intent);

			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadLineInfo();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadLineInfo();
			}
		});
		PullToRefreshListView.setLastUpdateTime(pullListView);
		pullListView.doPullRefreshing(true, 800);

	}

	/**
	 * 加载线路信息
	 */
	public void loadLineInfo(){
		String lineName =  getActivity().getIntent().getExtras().getString("lineName");
		String linePath = getActivity().getIntent().getExtras().getString("station");
		String lineTime =  getActivity().getIntent().getExtras().getString("date");
		lineNameText.setText(lineName);
		lineRouteText.setText(linePath);
		lineTimeText.setText(lineTime);
		ownerId = getActivity().getIntent().getExtras().getInt("id");
		// The line id arrives as a String extra, unlike "id", which is read as an int; a
		// non-numeric value throws NumberFormatException here.
		lineId = Integer.parseInt(getActivity().getIntent().getExtras().getString("lineId"));
		new GetList().execute(ownerId);
	}

	class GetList extends AsyncTask<Integer, Integer, RequestResult> {

		/**
		 * The dialog is built when the task object is constructed, so the task has to be created
		 * while the fragment is attached to an activity.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(getActivity());

		@Override
		protected RequestResult doInBackground(Integer... params) {
			return getPassList(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			postRequest(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("\u6b63\u5728\u83b7\u53d6\u4fe1\u606f...");
		}

		protected RequestResult getPassList(Integer... params) {
			return new UserLineApi().getPassList(params[0]);
		}

		/**
		 * Runs on the UI thread; both outcomes install a fresh adapter and close the refresh
		 * indicators, and a failed result uses an empty list so stale rows are cleared.
		 */
		protected void postRequest(RequestResult result) {
			super.onPostExecute(result);
			try {
				if (result.isCorrect()) {
					// The applications come under the "applyList" key; the adapter receives
					// ownerId along with the rows.
					List<Map<String, Object>> orderList = (List<Map<String, Object>>) result .getObj("applyList");
					confirmCount = result.getInt("confirmCount");

					// For example, confirmCount 3 shows the button, while 0 or a negative count
					// hides it.
					if(confirmCount > 0){
						operateButton.setVisibility(View.VISIBLE);
					}else
						operateButton.setVisibility(View.GONE);

					LineCarownerSignerAdapter adapter = new LineCarownerSignerAdapter(getActivity(), orderList,ownerId);
					adapter.setFragment(LineCarownerSignerFrament.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					pullListView.onPullDownRefreshComplete();
					pullListView.onPullUpRefreshComplete();
					pullListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullListView);
				} else {

					List<Map<String, Object>> orderList = new ArrayList<Map<String, Object>>();
					LineCarownerSignerAdapter adapter = new LineCarownerSignerAdapter(getActivity(), orderList,ownerId);
					adapter.setFragment(LineCarownerSignerFrament.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					pullListView.onPullDownRefreshComplete();
					pullListView.onPullUpRefreshComplete();
					pullListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullListView);
					// 暂无订单
				}
				progressDialog.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
				pullListView.onPullDownRefreshComplete();
				pullListView.onPullUpRefreshComplete();
				progressDialog.dismiss();
			}
		}
	}

	class UpdateState extends AsyncTask<Integer, Integer, RequestResult> {

		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(getActivity());

		@Override
		protected RequestResult doInBackground(Integer... params) {
			return updateState(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			postRequest(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("\u6b63\u5728\u64cd\u4f5c...");
			progressDialog.show();
		}

		protected RequestResult updateState(Integer... params) {
			// Sends the current user's name, the line id, the fixed value and null.
			return new UserLineApi().updateCarline(App.getCurrentUser().getUsername(),params[0], params[1] , null);
		}

		protected void postRequest(RequestResult result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the request finishes; returning early
			// avoids building a Toast with a null context.
			if (getActivity() == null) {
				return;
			}
			// On success the button is hidden at once and loadLineInfo refetches, so the fresh
			// confirmCount decides the button's final state.
			if (result.isCorrect()) {
				operateButton.setVisibility(View.GONE);
				Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
				loadLineInfo();
			} else {
				Toast.makeText(getActivity(), result.getMsg(),Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	}

}

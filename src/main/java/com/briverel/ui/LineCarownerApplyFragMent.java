/*
 * Shows the applications for a single line in a fragment. loadData reads the line's id, name,
 * station and date from the host activity's intent extras, puts them in the header and starts
 * GetList. GetList calls UserLineApi.getApplyList in the background and hands the "applyList" rows
 * to a LineCarownerApplyAdapter. The header and the lineInfo map are rebuilt on every load and
 * passed to the adapter along with the rows. Loads start in onCreateView, on either pull
 * direction, and in setUserVisibleHint whenever the fragment becomes visible once its views exist.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerApplyAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCarownerApplyFragMent extends Fragment {
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private View rootView;
	private RelativeLayout listLayout;
	private TextView lineNameText;
	private TextView lineTimeText;
	private TextView lineRouteText;
	/**
	 * Rebuilt by each loadData and passed to every adapter GetList creates.
	 */
	private Map<String, Object> lineInfo;
	/**
	 * Bundle.getInt returns 0 when the "id" extra is missing.
	 */
	private int lineId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView. The null check on lineNameText skips loading
		// until the views exist; onCreateView then loads on its own.
		if (isVisibleToUser && lineNameText != null) {
			loadData();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Replaced in initViews by the list view found in the inflated layout.
		refreshListView = new PullToRefreshListView(getActivity());
		rootView = inflater.inflate(R.layout.line_carowner_apply_activity,
				container, false);
		initViews(rootView);
		setupListView();
		// Loading needs initViews to have run, since loadData writes to the header text views.
		loadData();
		return rootView;
	}

	public void initViews(View view) {
		this.lineNameText = (TextView) view
				.findViewById(R.id.line_apply_line_name);
		this.lineRouteText = (TextView) view
				.findViewById(R.id.line_apply_line_route);
		this.lineTimeText = (TextView) view
				.findViewById(R.id.line_apply_line_time);
		this.listLayout = (RelativeLayout) view
				.findViewById(R.id.listview_layout);
		this.refreshListView = (PullToRefreshListView) view
				.findViewById(R.id.line_apply_listview);
		this.refreshListView.setPullLoadEnabled(false);
		this.refreshListView.setScrollLoadEnabled(false);
		this.listView = this.refreshListView.getRefreshableView();
		this.listView.setFadingEdgeLength(0);
		this.listView.setDivider(this.getResources().getDrawable(
				R.drawable.listview_divider_bg));
		this.listView.setDividerHeight(12);
		this.listView.setSelector(R.drawable.transparent);
		this.listView.setCacheColorHint(0);
	}

	public void setupListView() {
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {

				// The row id arg3 is used as the position; the two agree only if the adapter's
				// getItemId returns the position.
				Map<String, Object> data = (Map<String, Object>) arg0
						.getItemAtPosition((int) arg3);
				Intent intent = new Intent();
				// Both values are parsed from their string form. A missing key makes toString
				// throw, and text that is not an integer makes parseInt throw
				// NumberFormatException.
				intent.putExtra("order_id",
						Integer.parseInt(data.get("orderId").toString()));
				intent.putExtra("line_id",
						Integer.parseInt(data.get("lineId").toString()));
				intent.setClass(getActivity(), OrderDetailActivity.class);
				startActivity(intent);

			};
		});
		this.refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadData();
					}
				});
		PullToRefreshListView.setLastUpdateTime(refreshListView);
		this.refreshListView.doPullRefreshing(true, 800);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loadData() {
		// getExtras() must be non-null. The extras are reread on every load, so the header always
		// reflects the current intent.
		lineId = getActivity().getIntent().getExtras().getInt("id");
		String lineName = getActivity().getIntent().getExtras()
				.getString("lineName");
		String station = getActivity().getIntent().getExtras()
				.getString("station");
		String date = getActivity().getIntent().getExtras()
				.getString("date");
		lineNameText.setText(lineName);
		lineRouteText.setText(station);
		lineTimeText.setText(date);
		lineInfo = new HashMap<String, Object>();
		lineInfo.put("lineName", lineName);
		lineInfo.put("station", station);
		lineInfo.put("date", date);
		lineInfo.put("id", lineId);
		// The line id travels to doInBackground as the only element of the varargs array.
		new GetList().execute(new Integer[] { Integer.valueOf(lineId) });
	}

	class GetList extends AsyncTask {
		/**
		 * Built from getActivity() when the task is created, on the UI thread.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(LineCarownerApplyFragMent.this.getActivity());

		@Override
		protected Object doInBackground(Object[] params) {

			return requestApplyList((Integer[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取信息...");
		}

		/**
		 * Runs on the background thread; params[0] is the line id put in by loadData.
		 */
		protected RequestResult requestApplyList(Integer[] params) {
			UserLineApi api = new UserLineApi();
			return api.getApplyList(params[0], 4);
		}

		protected void showResult(RequestResult result) {
			// An exception here is only printed, so the dialog and refresh state are left as they
			// were.
			try {
				if (result.isCorrect()) {
					List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) result
							.getObj("applyList");

					LineCarownerApplyAdapter adapter = new LineCarownerApplyAdapter(
							getActivity(), data,lineInfo);
					// Only the adapter for a successful result receives the fragment.
					adapter.setFragment(LineCarownerApplyFragMent.this);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.getParent().requestLayout();
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
				} else {
					// On failure an empty adapter replaces the old one, so rows from an earlier
					// load disappear while the header stays.
					ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
					LineCarownerApplyAdapter adapter = new LineCarownerApplyAdapter(
							getActivity(), data,lineInfo);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					listView.getParent().requestLayout();
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
				}
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

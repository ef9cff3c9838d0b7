/*
 * Lists the current user's submitted ride applications in a pull-to-refresh list, with a button
 * that opens GroundPublisherActivity to publish a line. onCreateView inflates and wires the views;
 * onResume and both refresh gestures call loadPassengerList, which starts GetPassengerList to
 * fetch orders by username and replace the adapter. When the request fails, an empty list is
 * installed and a hint panel shows either the server message or a fixed local text. Tapping a row
 * reads the order and line ids from the row view's ViewHolder tag and opens OrderDetailActivity.
 * GetPassengerLogList fetches a keep-list by username and shows or hides the list depending on the
 * result.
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
import com.briverel.ui.adapter.LinePassengerApplyAdapter;
import com.briverel.ui.adapter.LinePassengerApplyLogAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 乘客-线路管理-我提交的申请
 * 
 */
public class LinePassengerApplyFragMent extends Fragment {
	private PullToRefreshListView pullListView;
	private ListView listView;
	private RelativeLayout listviewLayout;
	private Button publishButton;//发布乘车信息按钮
	/**
	 * Replaced with a new instance on every load rather than updated in place.
	 */
	LinePassengerApplyAdapter adapter; 

	private LinearLayout hintLayout;
	private TextView hintText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullListView =new PullToRefreshListView(getActivity());
		View rootView = inflater.inflate(R.layout.line_passenger_apply_fragment, container, false);
		initViews(rootView);
		// bindListeners depends on listView and pullListView, which initViews assigns, so this
		// order must hold.
		bindListeners();
		return rootView;
	}
	
	/**
	 * 加载提交的申请列表数据
	 */
	public void loadPassengerList(){
		new GetPassengerList().execute();
	}
	
	/**
	 * 初始化控件
	 * @param view
	 */
	public void initViews(View view){

		listviewLayout = (RelativeLayout) view.findViewById(R.id.listview_layout);
		hintText = (TextView) view.findViewById(R.id.txt_hint);
		hintLayout = (LinearLayout) view.findViewById(R.id.layout_hint);
		publishButton = (Button) view.findViewById(R.id.btn_publish_line);
		
		pullListView = (PullToRefreshListView) view.findViewById(R.id.line_passenger_apply_list);
		pullListView.setPullLoadEnabled(false);
		pullListView.setScrollLoadEnabled(false);
		
		listView = pullListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
		listView.setDividerHeight(12);
		listView.setSelector(R.drawable.transparent);
		listView.setCacheColorHint(0);
		

		publishButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),GroundPublisherActivity.class));
			}
		});
	}

	public void bindListeners(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Relies on each row view carrying a LinePassengerApplyAdapter.ViewHolder tag set
				// by that adapter; the ids come from the holder, not from the list data.
				LinePassengerApplyAdapter.ViewHolder viewholder = (LinePassengerApplyAdapter.ViewHolder) view.getTag();
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("order_id", viewholder.orderId);
				intent.putExtra("line_id", viewholder.lineId);
				getActivity().startActivity(intent);
			}
		});
		// Set a listener to be invoked when the list should be refreshed.
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPassengerList();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPassengerList();
			}
		});
		PullToRefreshListView.setLastUpdateTime(pullListView);
		pullListView.doPullRefreshing(true, 800);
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
		// Reloads every time the fragment resumes, including on return from
		// GroundPublisherActivity or OrderDetailActivity, so newly published or changed orders
		// appear without a manual pull.
		loadPassengerList();
		super.onResume();
	}
	
	/**
	 * 请求加载数据任务
	 *
	 */
	class GetPassengerList extends
	AsyncTask<String, Integer, RequestResult> {

		/**
		 * The dialog is created when the task is constructed, so each load builds its own dialog,
		 * and the fragment must be attached at that moment.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(getActivity());

		@Override
		protected RequestResult doInBackground(String... params) {
			return getOrderList(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			postRequest(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("\u6b63\u5728\u83b7\u53d6...");
		}

		protected RequestResult getOrderList(String... params) {
			// The varargs are ignored; the request is keyed only by the logged-in user's name.
			return new UserLineApi().getOrderList(App.getCurrentUser().getUsername());
		}

		protected void postRequest(RequestResult result) {
			super.onPostExecute(result);
			// On success the rows come from the "orderList" key and the hint panel is hidden.
			if (result.isCorrect()) {
				List<HashMap<String, Object>> orderList = (List<HashMap<String, Object>>) result.getObj("orderList");
				adapter = new LinePassengerApplyAdapter(getActivity(), orderList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pullListView.onPullDownRefreshComplete();
				pullListView.onPullUpRefreshComplete();
				pullListView.setHasMoreData(false);
				PullToRefreshListView.setLastUpdateTime(pullListView);
				hintLayout.setVisibility(View.GONE);
			} else {
				// On failure an empty adapter replaces any earlier rows, so the list never keeps
				// data from a previous successful load.
				List<HashMap<String, Object>> orderList = new ArrayList<HashMap<String, Object>>();
				adapter = new LinePassengerApplyAdapter(getActivity(), orderList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pullListView.onPullDownRefreshComplete();
				pullListView.onPullUpRefreshComplete();
				pullListView.setHasMoreData(false);
				PullToRefreshListView.setLastUpdateTime(pullListView);
				hintLayout.setVisibility(View.VISIBLE);
				// Code 4000 shows the server's own message; any other failure code shows the fixed
				// local hint text.
				if(result.getCode() == 4000){
					hintText.setText(result.getMsg());
				}else {
					hintText.setText("\u4eb2\uff0c\u60a8\u5f53\u524d\u8fd8\u6ca1\u6709\u62fc\u5230\u8f66\u54e6\uff0c\u5feb\u53d1\u5e03\u4e00\u6761\u7ebf\u8def\uff0c\u8ba9\u522b\u4eba\u7ea6\u4f60\u5427\u3002");
				}
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * 请求加载数据任务
	 *
	 */
	class GetPassengerLogList extends
	AsyncTask<String, Integer, RequestResult> {

		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(getActivity());

		@Override
		protected RequestResult doInBackground(String... params) {
			return getOrderKeepList(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			postRequest(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("\u6b63\u5728\u83b7\u53d6...");
		}

		protected RequestResult getOrderKeepList(String... params) {
			// The varargs are ignored here as well; the keep-list is fetched by username only.
			return new UserLineApi().getOrderkeep( App.getCurrentUser().getUsername());
		}

		protected void postRequest(RequestResult result) {
			super.onPostExecute(result);
			try {
				if (result.isCorrect()) {
            // The key "orderKeepLsit" is used exactly as spelled and must match the key in the
            // server response.
            List<Map<String, Object>> orderKeepList = (List<Map<String, Object>>) result.getObj("orderKeepLsit");
            LinePassengerApplyLogAdapter adapter = new LinePassengerApplyLogAdapter(getActivity(), orderKeepList);
            adapter.setFragment(LinePassengerApplyFragMent.this);
            // A correct result makes the list visible; any other result hides it entirely.
            listView.setVisibility(View.VISIBLE);
				} else {// 暂无订单
            listView.setVisibility(View.GONE);
				}
			progressDialog.dismiss();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

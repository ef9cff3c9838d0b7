/*
 * A fragment version of the order-history screen. It inflates the same record layout, fetches the
 * orders for the current user's username and role on each onResume, and shows them through
 * LineCarownerRecordAdapter. onCreateView builds the views and then calls initListeners, so the
 * listeners and the first refresh are set up again each time the view is recreated. GetCarList
 * uses getActivity() for its dialog, adapters and toast, so it expects the fragment to still be
 * attached. A failed response gives an empty list, while an exception ends the refresh and shows a
 * toast.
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
import android.widget.Toast;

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
public class LineCarownerRecordFragMent extends Fragment
{
	/**
	 * Android re-creates fragments through a public no-argument constructor, so this one must
	 * stay.
	 */
	public LineCarownerRecordFragMent()
	{

	}

	private RelativeLayout listViewLayout;
	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// 设置界面控件
		// 初始化PullListView
		pullToRefreshListView = new PullToRefreshListView(getActivity());

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View rootView = inflater.inflate(
				R.layout.line_carowner_record_activity, container, false);

		// 初始化listView
		listViewLayout = (RelativeLayout) rootView
				.findViewById(R.id.listview_layout);
		// The wrapper comes from the freshly inflated rootView, not from the activity, because the
		// fragment's views are not in the activity's tree yet.
		pullToRefreshListView = (PullToRefreshListView) rootView
				.findViewById(R.id.line_record_listview);
		pullToRefreshListView.setPullLoadEnabled(false);
		pullToRefreshListView.setScrollLoadEnabled(false);
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFadingEdgeLength(0);
		listView.setDivider(getResources().getDrawable(
				R.drawable.listview_divider_bg));
		listView.setDividerHeight(12);

		listView.setSelector(R.drawable.transparent);
		listView.setCacheColorHint(0);

		// Runs only after listView and pullToRefreshListView are assigned above, since it
		// dereferences both.
		initListeners();
		return rootView;
	}

	// 页面显示时，每次都刷新记录
	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume starts a new GetCarList, so the history is refetched every time the fragment
		// becomes visible.
		loadRecords();
	}

	// 获取数据
	public void loadRecords()
	{
		/* ---- 以下是有网络请求的开启异步处理方式----- */
		new GetCarList().execute();

	}

	// 初始化监听器
	public void initListeners()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The cast relies on the adapter tagging every row view with its ViewHolder.
				LineCarownerRecordAdapter.ViewHolder holder = (LineCarownerRecordAdapter.ViewHolder) view
						.getTag();

				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("order_id", holder.orderId);
				intent.putExtra("line_id", holder.lineId);
				intent.putExtra("isEvaluate", holder.isEvaluate); //是否已评价
				// Started through the host activity; getActivity() is not null here, because a
				// click can only come from an attached view.
				getActivity().startActivity(intent);
			}
		});

		// Pull-down and pull-up both run the same full reload.
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
				{
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						// Do work to refresh the list here.
						LineCarownerRecordFragMent.this.loadRecords();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView)
					{
						LineCarownerRecordFragMent.this.loadRecords();
					}
				});
		PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
		// Placed after the listener is set, so the refresh it starts goes through loadRecords.
		pullToRefreshListView.doPullRefreshing(true, 800);

	}

	/**
	 * 获取历史订单
	 */
	class GetCarList extends AsyncTask<String, Integer, RequestResult>
	{
		/** 进度条控件 */
		ProgressDialogStyle dialog = ProgressDialogStyle
				.create(getActivity());

		/**
		 * Runs on a worker thread and must not touch listView or the dialog.
		 */
		@Override
		protected RequestResult doInBackground(String... params)
		{
			return requestRecords(params);
		}

		@Override
		protected void onPostExecute(RequestResult result)
		{
			// 处理结果
			handleResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// 提示
			dialog.setMessage("正在获取...");
		}

		/** 获取所有订单 */
		protected RequestResult requestRecords(String[] params)
		{
			// The username and the role are read from App.getCurrentUser(), which must return a
			// user here.
			UserLineApi ulA = new UserLineApi();
			RequestResult result = ulA.getAllOrder(App.getCurrentUser().getUsername(),
					App.getCurrentUser().getRole());
			return result;
		}

		// 处理结束返回的结果
		@SuppressWarnings({ "unchecked", "unused" })
		protected void handleResult(RequestResult result)
		{
			super.onPostExecute(result);
			try
			{
				// A null result or a failed cast throws into the catch below, which leaves the old
				// adapter in place, ends the refresh and dismisses the dialog.
				if (result.isCorrect())
				{
					// 解析结果参数，并获取obj
					List<HashMap<String, Object>> obj = ((List<HashMap<String, Object>>) result
							.getObj("list"));

					// Each load builds a new adapter with the host activity as its context,
					// replacing any earlier rows.
					LineCarownerRecordAdapter lcmla = new LineCarownerRecordAdapter(
							getActivity(), obj);

					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					// Re-measures the parent, because the row count may differ from the previous
					// load.
					listView.getParent().requestLayout();

					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();

					// The response holds the whole history, so no further page is expected.
					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
				} else
				{
					// A failed response shows an empty list instead of keeping the earlier rows.
					List<HashMap<String, Object>> obj = new ArrayList<HashMap<String, Object>>();

					LineCarownerRecordAdapter lcmla = new LineCarownerRecordAdapter(
							getActivity(), obj);
					listView.setAdapter(lcmla);
					lcmla.notifyDataSetChanged();
					listView.getParent().requestLayout();

					pullToRefreshListView.onPullDownRefreshComplete();
					pullToRefreshListView.onPullUpRefreshComplete();

					pullToRefreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullToRefreshListView);
				}
				// Reached after either branch on success; the catch dismisses the dialog on its
				// own path.
				dialog.dismiss();
			} catch (Exception e)
			{
				e.printStackTrace();
				pullToRefreshListView.onPullDownRefreshComplete();
				pullToRefreshListView.onPullUpRefreshComplete();
				dialog.dismiss();
				// getActivity() returns null once the fragment is detached, and the toast needs a
				// context, so it is shown only while attached.
				if (getActivity() != null)
				{
					Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}

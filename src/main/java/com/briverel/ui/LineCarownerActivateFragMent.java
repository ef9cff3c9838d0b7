/*
 * Shows the logged-in user's car activation lines in a pull-to-refresh list fetched from
 * UserLineApi. Loading runs through GetCarList, an AsyncTask started on every resume and on every
 * pull, whose result replaces the list adapter as a whole. On failure the list is emptied and a
 * hint panel shows either the server's message or a default prompt. The publish button and item
 * taps open other activities.
 */
package com.briverel.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerActivateAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LineCarownerActivateFragMent extends Fragment {

	private View rootView;
	private PullToRefreshListView pullRefreshList;
	/**
	 * Built anew on every load and given a back-reference to this fragment.
	 */
	LineCarownerActivateAdapter adapter;
	private ListView carListView;
	private RelativeLayout listLayout;
	private LinearLayout hintLayout;
	private TextView hintText;
	private Button publishButton;
	private ImageButton backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This instance is replaced in initViews by the one from the inflated layout, which is the
		// one that gets wired up.
		pullRefreshList = new PullToRefreshListView(getActivity());
		rootView = inflater.inflate(R.layout.line_carowner_activate_fragment,
				container, false);
		initViews(rootView);
		return rootView;
	}

	public void initViews(View rootView) {
		listLayout = (RelativeLayout) rootView
				.findViewById(R.id.listview_layout);
		hintText = (TextView) rootView.findViewById(R.id.txt_hint);
		hintLayout = (LinearLayout) rootView.findViewById(R.id.layout_hint);
		publishButton = (Button) rootView.findViewById(R.id.btn_publish_line);
		pullRefreshList = (PullToRefreshListView) rootView
				.findViewById(R.id.line_apply_list);
		// Pull-up loading is turned off, so only pull-down refresh reloads; showCarList also marks
		// that there is no more data, so the list has no paging.
		pullRefreshList.setPullLoadEnabled(false);
		pullRefreshList.setScrollLoadEnabled(false);
		carListView = pullRefreshList.getRefreshableView();
		carListView.setFadingEdgeLength(0);
		carListView.setDivider(getResources().getDrawable(
				R.drawable.listview_divider_bg));
		carListView.setDividerHeight(12);
		carListView.setSelector(R.drawable.transparent);
		carListView.setCacheColorHint(Color.TRANSPARENT);
		carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row's tag is the adapter's ViewHolder, and its lineId identifies the line.
				// is_self tells the detail screen that the line belongs to the current user.
				LineCarownerActivateAdapter.ViewHolder viewHolder = (LineCarownerActivateAdapter.ViewHolder) view
						.getTag();
				Intent intent = new Intent(getActivity(),
						CarownerDetailActivity.class);
				intent.putExtra("id", viewHolder.lineId);
				intent.putExtra("is_self", true);
				getActivity().startActivity(intent);
			}
		});
		pullRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadCarList();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadCarList();
					}

				});
		PullToRefreshListView.setLastUpdateTime(pullRefreshList);

		// Enters the pull-down refreshing state, with an 800 ms delay, as soon as the views are
		// built.
		pullRefreshList.doPullRefreshing(true, 800L);
		publishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						GroundPublisherActivity.class));
			}
		});

	}

	public void loadCarList() {
		new GetCarList().execute(new String[] {});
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
		// Reloads on every resume, so returning from the publish or detail screens shows fresh
		// data.
		loadCarList();
		super.onResume();
	}

	public void refreshCarList() {
		new GetCarList().equals("");
	}

	class GetCarList extends AsyncTask {

		/**
		 * getActivity() is read when the task is created, so the fragment must be attached at that
		 * point.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(getActivity());

		@Override
		protected Object doInBackground(Object... params) {
			return fetchCarList((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showCarList((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the message is set here; showCarList dismisses the dialog once it has handled a
			// result.
			progressDialog.setMessage("正在获取...");
		}

		protected RequestResult fetchCarList(String... params) {
			UserLineApi api = new UserLineApi();
			// Runs on the background thread; the result reaches onPostExecute and then showCarList
			// on the main thread.
			RequestResult result = api.getCarActivatLine(App.getUser().getUsername());
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void showCarList(RequestResult result) {
			super.onPostExecute(result);
			try {
				// Both branches replace the adapter and end both refresh states, so no stale rows
				// remain. A null result throws here and goes to the catch block.
				if (result.isCorrect()) {
					// The payload under the key carActivatList must be a List that the adapter
					// accepts.
					List list = (List) result.getObj("carActivatList");
					adapter = new LineCarownerActivateAdapter(getActivity(),
							list);
					adapter.setFragment(LineCarownerActivateFragMent.this);
					carListView.setAdapter(adapter);
					pullRefreshList.onPullDownRefreshComplete();
					pullRefreshList.onPullUpRefreshComplete();
					pullRefreshList.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullRefreshList);
					hintLayout.setVisibility(View.GONE);
				} else {
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					adapter = new LineCarownerActivateAdapter(getActivity(),
							list);
					carListView.setAdapter(adapter);
					pullRefreshList.onPullDownRefreshComplete();
					pullRefreshList.onPullUpRefreshComplete();
					pullRefreshList.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(pullRefreshList);
					showHintText(result);
					hintLayout.setVisibility(View.VISIBLE);
				}
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				showHintText(result);
			}
		}

		private void showHintText(RequestResult result) {
			// Code 4000 shows the server's own message; any other failure shows the fixed default
			// prompt saying no ride has been matched yet.
			if (result.getCode() == 4000) {
				hintText.setText(result.getMsg());
			} else {
				hintText
						.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
			}
		}
	}
}

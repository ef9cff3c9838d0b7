/*
 * Shows the signed-in user's lines or orders in a pull-to-refresh list, and branches almost
 * everything on App.getUser().getRole(). Role 2 gets the carowner title, drop-down items, server
 * call, adapter and detail screen; any other role gets the passenger ones. Loading goes through
 * loadLines, which starts a GetCarList task: it calls UserLineApi on a background thread, then on
 * the UI thread either fills the list or shows the hint layout. The drop-down checkbox opens a
 * SpinerPopWindow whose selection comes back through onItemSelected and opens one of three screens
 * by position. Loads start from the refresh listener and from every onResume.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.AbstractSpinerAdapter;
import com.briverel.ui.adapter.LineCarownerActivateAdapter;
import com.briverel.ui.adapter.LinePassengerApplyAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LineActivity extends BaseActivity implements
		AbstractSpinerAdapter.IOnItemSelectListener {
	private PullToRefreshListView refreshListView;
	private ListView listView;
	private View rootView;
	private RelativeLayout listLayout;
	private TextView hintText;
	Button titleButton;
	private Button publishButton;
	private LinearLayout hintLayout;
	List<HashMap<String, Object>> lineData;
	private ImageButton imageButton;
	
	/*下拉框*/
	private List<String> spinerItems = new ArrayList<String>();
	/**
	 * Replaced by a new window on every showDropDown call; the old one is not reused.
	 */
	private SpinerPopWindow popWindow;
	/**
	 * Unchecked by the pop-up's touch interceptor on any touch, so it works as an open/closed
	 * indicator.
	 */
	public CheckBox dropDownIcon;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews and initDropDownIcon, which look their views up in this
		// layout.
		setContentView(R.layout.line_carowner_activate_fragment);
		initViews();
		this.initDropDownIcon();
	}

	private void initDropDownIcon() {
		dropDownIcon = (CheckBox) findViewById(R.id.drow_down_icon);
		dropDownIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDropDown();
			}
		});
		
	}
	
	/*按角色填充并弹出下拉框*/
	final void showDropDown()
	{
		// Cleared first because the list outlives each pop-up; without it every open would append
		// the role's items again.
		spinerItems.clear();
		// Role 2 reads R.array.carowner, others R.array.passengers. Item order must match the
		// positions switched on in openCarownerPage and openPassengerPage.
		if(App.getUser().getRole() == 2)
		{
		    String[] items = getResources().getStringArray(R.array.carowner);
		    for (int i = 0; i < items.length; i++) {
			spinerItems.add(items[i]);
		    }

		}
		else
		{
		    String[] items = getResources().getStringArray(R.array.passengers);
		    for (int i = 0; i < items.length; i++) {
			spinerItems.add(items[i]);
		    }
		}
		
		// This activity is registered as the listener, so a picked row arrives in onItemSelected
		// as its position.
		popWindow = new SpinerPopWindow(this);

		popWindow.setData(spinerItems, 0);
		popWindow.setOnItemSelectListener(this);

		// 设置监听
		popWindow
			.setTouchInterceptor(new android.view.View.OnTouchListener() {

			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后将导致PopupWindow的onTouchEvent()不能收到任何事件
				// 触摸时把下拉图标恢复为未选中状态
				dropDownIcon.setChecked(false);
				return false;
			    }

			});
		popWindow.setWidth(300);
		// Anchored under the checkbox that opened it.
		popWindow.showAsDropDown(dropDownIcon);

	}
	
	@Override
	public void onItemSelected(int position)
	{
		// The role is read again at selection time, so it picks the same branch that filled the
		// items in showDropDown.
		if (App.getUser().getRole() == 2) {
			openCarownerPage(position);
		} else {
			openPassengerPage(position);
		}
	}
	
	public void openCarownerPage(int position)
	{
		 Intent intent = new Intent();
		// Positions 0, 1 and 2 each open one screen; any other position builds the intent but
		// starts nothing.
		switch(position)
		{
		case 0:
		    //已生效
		    intent.setClass(LineActivity.this, LineCarownerMyLineActivity.class); 
		    startActivity(intent);
		    break;
		case 1:
		    //历史记录
		    intent.setClass(LineActivity.this, LineCarownerRecordActivity.class); 
		    startActivity(intent);
		    break;
		// Position 2 opens GroundPublisherActivity for both roles, the same screen as
		// publishButton.
		case 2:
		    //发布路线
		    intent.setClass(LineActivity.this, GroundPublisherActivity.class); 
		    startActivity(intent);
		    break;
		}
	}
	
	public void openPassengerPage(int position)
	{
		 Intent intent = new Intent();
		switch(position)
		{
		case 0:
		    //已生效
		    intent.setClass(LineActivity.this, LinePassengerMyLineActivity.class); 
		    startActivity(intent);
		    break;
		case 1:
		    //历史记录
		    intent.setClass(LineActivity.this, LinePassengerRecordActivity.class); 
		    startActivity(intent); 
		    break;
		case 2:
		    //发布路线
		    intent.setClass(LineActivity.this, GroundPublisherActivity.class); 
		    startActivity(intent); 
		    break;
		}
	}

	private void initViews() {
		// This instance is replaced a few lines below by the one found in the layout.
		refreshListView = new PullToRefreshListView(this);
		titleButton = (Button) this.findViewById(R.id.common_header_tv_title);
		// onResume sets the title again, so a role change is shown when the activity returns.
		if (App.getUser().getRole() == 2) {
			titleButton.setText("车主行程管理");
		} else {
			titleButton.setText("乘客行程管理");
		}

		this.listLayout = (RelativeLayout) this
				.findViewById(R.id.listview_layout);
		this.hintText = (TextView) this.findViewById(R.id.txt_hint);
		this.hintLayout = (LinearLayout) this.findViewById(R.id.layout_hint);
		publishButton = (Button) this.findViewById(R.id.btn_publish_line);
		this.refreshListView = (PullToRefreshListView) this
				.findViewById(R.id.line_apply_list);
		// Both load-more modes are turned off, so the list is always fetched whole.
		this.refreshListView.setPullLoadEnabled(false);
		this.refreshListView.setScrollLoadEnabled(false);
		this.listView = refreshListView.getRefreshableView();
		this.listView.setFadingEdgeLength(0);
		this.listView.setDivider(this.getResources().getDrawable(
				R.drawable.listview_divider_bg));
		this.listView.setDividerHeight(12);
		this.listView.setSelector(R.drawable.transparent);
		this.listView.setCacheColorHint(0);
		// The row's tag is the ViewHolder of whichever adapter showResult installed. The role
		// branch here must therefore match that adapter, or the cast throws ClassCastException.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				if (App.getUser().getRole() == 2) {
					LineCarownerActivateAdapter.ViewHolder holder = (LineCarownerActivateAdapter.ViewHolder) view
							.getTag();
					Intent intent = new Intent(LineActivity.this,
							CarownerDetailActivity.class);
					// The carowner row passes its line id as "id" and is_self true to the detail
					// screen.
					intent.putExtra("id", holder.lineId);
					intent.putExtra("is_self", true);
					startActivity(intent);
				} else {
					LinePassengerApplyAdapter.ViewHolder holder = (LinePassengerApplyAdapter.ViewHolder) view
							.getTag();
					Intent intent = new Intent(LineActivity.this,
							OrderDetailActivity.class);
					// The passenger row passes both the order id and the line id.
					intent.putExtra("order_id", holder.orderId);
					intent.putExtra("line_id", holder.lineId);
					startActivity(intent);
				}

			};
		});
		// Both pull directions reload the full list; there is no paging.
		this.refreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadLines();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadLines();
					}
				});
		PullToRefreshListView.setLastUpdateTime(refreshListView);
		this.refreshListView.doPullRefreshing(true, 800);
		publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LineActivity.this,
						GroundPublisherActivity.class));
				

			}
		});
	}

	public void loadLines() {
		// Each call creates a fresh GetCarList, because an AsyncTask instance may only be executed
		// once.
		new GetCarList().execute(new String[0]);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onResume() {
	

		// Runs on every return to the foreground, so changes made in screens opened from here show
		// up.
		if (App.getUser().getRole() == 2) {
			titleButton.setText("车主行程管理");
		} else {
			titleButton.setText("乘客行程管理");
		}

		loadLines();
		
		super.onResume();
	}

	/**
	 * Same effect as loadLines: starts a fresh GetCarList.
	 */
	public void reload() {
		new GetCarList()
				.execute(new String[0]);

	}
	

	/**
	 * A raw AsyncTask. The empty String array passed by loadLines reaches requestLines but is not
	 * read there.
	 */
	class GetCarList extends AsyncTask {
		/**
		 * Created when the task is constructed, on the UI thread. showResult dismisses it in both
		 * the success and the exception path.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(LineActivity.this);

		@Override
		protected Object doInBackground(Object[] params) {

			return requestLines((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在获取...");
		}

		/**
		 * Runs on the background thread. Role 2 asks getCarActivatLine and other roles
		 * getOrderList, each keyed by the username.
		 */
		protected RequestResult requestLines(String[] params) {
			UserLineApi api = new UserLineApi();
			if (App.getUser().getRole() == 2) {
				return api.getCarActivatLine(App.getUser().getUsername());
			} else {
				return api.getOrderList(App.getUser().getUsername());
			}
		}

		protected void showResult(RequestResult result) {
			super.onPostExecute(result);
			// If anything in this block throws, the catch ends the refresh and shows the hint text.
			try {
				// A new adapter is built on every successful load and replaces the old one, rather
				// than updating its data.
				if (result.isCorrect()) {// 有路线

					if (App.getUser().getRole() == 2) {

						List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) result
								.getObj("carActivatList");// 车主获取的list
						LineCarownerActivateAdapter adapter = new LineCarownerActivateAdapter(
								LineActivity.this, data);
						listView.setAdapter(adapter);
						// The adapter receives the activity only after it is set on the list.
						adapter.setLineActivity(LineActivity.this);
						adapter.notifyDataSetChanged();

					} else {
						List<HashMap<String, Object>> data = (List<HashMap<String, Object>>) result
								.getObj("orderList");// 乘客获取的list

						LinePassengerApplyAdapter adapter = new LinePassengerApplyAdapter(
								LineActivity.this, data);
						listView.setAdapter(adapter);
						adapter.setActivity(LineActivity.this);

						adapter.notifyDataSetChanged();

					}

					listView.setVisibility(View.VISIBLE);
					// Both refresh states are ended and "no more data" is set, in line with the
					// load-more modes being off.
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
					hintLayout.setVisibility(View.GONE);

				} else {// 无路线

					// With no lines, the list is hidden and a role-specific hint invites the user
					// to publish.
					listView.setVisibility(View.GONE);
					refreshListView.onPullDownRefreshComplete();
					refreshListView.onPullUpRefreshComplete();
					refreshListView.setHasMoreData(false);
					PullToRefreshListView.setLastUpdateTime(refreshListView);
					if (App.getUser().getRole() == 2) {

						hintText.setText("尊敬的车主，您当前还没有发布线路，赶快发布一条线路拼车吧!");
					} else {

						hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧!");
					}
					hintLayout.setVisibility(View.VISIBLE);
				}
				// Dismissed here on the normal path; the catch dismisses it on the exception path.
				progressDialog.dismiss();
			} catch (Exception e) {
				// The catch leaves listView's visibility as it was and shows the hint layout over
				// it.
				e.printStackTrace();
				progressDialog.dismiss();
				refreshListView.onPullDownRefreshComplete();
				refreshListView.onPullUpRefreshComplete();
				hintLayout.setVisibility(View.VISIBLE);
				// With result code 4000 the server's own message is shown; otherwise the role's
				// usual empty-list hint is shown.
				if(result.getCode()==4000){
					hintText.setText(result.getMsg());
				}else if(App.getUser().getRole() == 2){
					hintText.setText("尊敬的车主，您当前还没有发布线路，赶快发布一条线路拼车吧!");
				}else {
					hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧!");
				}
			}
			
		}
	
	}
	

}

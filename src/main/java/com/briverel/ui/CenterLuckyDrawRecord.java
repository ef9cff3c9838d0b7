/*
 * Lists the user's lottery prize history page by page and opens a detail screen for a tapped
 * prize. Each loadPrizes call fetches the page at pageIndex on a new thread. On the UI thread it
 * appends that page to the shared prizes list and rebuilds the adapter. Reaching the end of the
 * list loads the next page by incrementing pageIndex, and a failed load rolls the increment back.
 * The reminder text holds a clickable span that opens profile editing.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Prize;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.BusinessApi;
import com.briverel.ui.adapter.LurkyDrawRecordAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.List;

/**
 * 
 * 抽奖记录界面
 * 
 * 
 */
public class CenterLuckyDrawRecord extends BaseActivity {

	private ImageButton backButton;
	private TextView userInfoText;
	PullToRefreshListView refreshListView;
	ListView listView;
	List<Prize> prizes;
	ProgressDialogStyle progressDialog;
	/**
	 * Zero-based page passed to getPrizeLog; it is incremented before a scroll load and
	 * decremented again if that load fails.
	 */
	int pageIndex = 0;
	/**
	 * Becomes false once a page returns fewer than 10 items and is never reset, so no further
	 * pages are offered.
	 */
	boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This instance is replaced by the layout's own view in bindViews.
		refreshListView = new PullToRefreshListView(this);
		setContentView(R.layout.center_lurky_draw_record);
		bindViews();
		setListeners();
		loadPrizes();
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.back_imbtn);
		userInfoText = (TextView) findViewById(R.id.user_info);
		refreshListView = (PullToRefreshListView) findViewById(R.id.lucky_draw_record_listview);
		// Only scroll loading is enabled here; pull-down refresh and pull loading are turned off.
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setScrollLoadEnabled(true);
		refreshListView.setPullRefreshEnabled(false);
		listView = (ListView) refreshListView.getRefreshableView();
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setDividerHeight(10);
		listView.setCacheColorHint(0);
	}

	private void setListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		SpannableString spanString = new SpannableString(
				"小多温馨提醒您，请仔细核对用户资料,避免实物奖励无法发放哦！");
		ClickableSpan clickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(CenterLuckyDrawRecord.this,
						ProfileEditActivity.class);
				startActivity(intent);
			}
		};
		// The span runs from length - 17 to length - 13. In this 30-character text that is
		// characters 13 to 16, the four-character 用户资料 (user profile) phrase, which opens
		// ProfileEditActivity.
		spanString.setSpan(clickableSpan, spanString.toString().length() - 17,
				spanString.toString().length() - 13,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userInfoText.setText(spanString);
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		userInfoText.setMovementMethod(LinkMovementMethod.getInstance());

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Prize prize = prizes.get(position);
				String time = prize.getAddTime();
				String ct = prize.getContent();
				int id1 = prize.getId();
				// Types 3, 4 and 5 open MovieTicketDetailActivity with the id, content and type;
				// every other type opens LuckyDrawRecordDetail with the date part of addTime.
				if (prize.getType() == 3 || prize.getType() == 4|| prize.getType() == 5) {
					Intent intent = new Intent(CenterLuckyDrawRecord.this,
							MovieTicketDetailActivity.class);
					intent.putExtra("prizeId", id1);
					intent.putExtra("content", ct);
					intent.putExtra("type", prize.getType());
					startActivity(intent);
					
				} else {
					Intent intent = new Intent(CenterLuckyDrawRecord.this,
							LuckyDrawRecordDetail.class);
					// Keeps the first 10 characters of addTime, so it expects a timestamp that
					// starts with a date; a value shorter than 10 characters would throw
					// StringIndexOutOfBoundsException.
					intent.putExtra("time", time.substring(0, 10));
					intent.putExtra("content", ct);
					startActivity(intent);
				}
			}
		});

		refreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPrizes();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advance the page before loading; the failure branch undoes this so the same page
				// is requested next time.
				pageIndex++;
				loadPrizes();
			}
		});
		PullToRefreshListView.setLastUpdateTime(refreshListView);
	}

	final void loadPrizes() {
		this.progressDialog = ProgressDialogStyle.create(this);
		progressDialog.setMessage("正在加载数据中");
		new Thread(new Runnable() {

			@Override
			public void run() {
				final BusinessApi businessApi = new BusinessApi();
				final RequestResult res = businessApi.getPrizeLog(App.getUser()
						.getUsername(), pageIndex);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (res.isCorrect()) {
							try {
								@SuppressWarnings("unchecked")
								List<Prize> prizeList = (List<Prize>) res
										.getObj("prize_log");
								// A short page marks the end of the log; for example, a page that
								// returns 7 items sets hasMore to false.
								if (prizeList.size() < 10) {
									hasMore = false;
								}
								// The first page becomes the list itself and later pages are
								// appended, so prizes holds every loaded page in order.
								if (prizes == null) {
									prizes = prizeList;
								} else {
									prizes.addAll(prizeList);
								}
								LurkyDrawRecordAdapter adapter = new LurkyDrawRecordAdapter(
										CenterLuckyDrawRecord.this, prizes);
								listView.setAdapter(adapter);
								// Keeps the view near the boundary between old and new rows. For
								// example, after loading pageIndex 2 the selection is row 13,
								// which is seven rows before that page's first row at 20.
								listView.setSelection(pageIndex * 10 - 7);

								refreshListView.onPullDownRefreshComplete();
								refreshListView.onPullUpRefreshComplete();
								refreshListView.setHasMoreData(hasMore);
								PullToRefreshListView.setLastUpdateTime(refreshListView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (pageIndex > 0) {
								pageIndex--;
							}
							refreshListView.onPullDownRefreshComplete();
							refreshListView.onPullUpRefreshComplete();
							Toast.makeText(CenterLuckyDrawRecord.this,
									res.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				});
				progressDialog.dismiss();
			}
		}).start();
		// The dialog is shown only while nothing has loaded yet; later page loads run without it.
		if (prizes == null) {
			progressDialog.show();
		}
	}

}

/*
 * Shows the signed-in user's point balance and three collapsible task lists fetched from the user
 * API: daily (group 1), novice (group 2) and wonderful (group 3). onCreate binds views, starts
 * background loads of the points and of all three groups, then attaches listeners; onResume runs
 * both loads again so the screen is refreshed each time it returns to the front. Each worker
 * thread hands its results back through runOnUiThread, and the task results replace each list's
 * adapter. The three inner adapters share one row layout and differ in colours and in the task-ID
 * switch that picks the screen the row's action button opens. Each adapter reads its list's
 * selected-position field from the activity to decide which row shows its detail panel.
 */
package com.briverel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SNSShare;
import com.briverel.api.model.UserTask;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ImageUtils;
import com.briverel.utils.PrefsWrapper;
import com.briverel.utils.WebUtils;

import java.util.List;

public class CenterDailyTask extends BaseActivity {

	/**
	 * Shown by loadTaskLists before its worker thread starts and dismissed on the UI thread once
	 * the results are handled.
	 */
	ProgressDialogStyle progressDialog;

	UserApi userApi;

	DailyTaskAdapter dailyTaskAdapter;

	NoviceTaskAdapter noviceTaskAdapter;

	WonderfulTaskAdapter wonderfulTaskAdapter;

	int type; // 1:日常任务 2:新手任务 3:精彩任务

	/**
	 * Null until the first load in which all three requests succeed; after that each load replaces
	 * them with new lists, and the item click handlers index into them by list position.
	 */
	List<UserTask> dailyTasks, noviceTasks, wonderfulTasks;

	PrefsWrapper prefs;

	ListView dailyTaskListView, noviceTaskListView, wonderfulTaskListView;

	TextView currentIntegralText;

	private TextView taskTitle;
	private Button lotteryDrawButton;

	private FrameLayout dailyTaskFrame, noviceTaskFrame, wonderfulTaskFrame;
	
	/**
	 * Row whose detail panel is open in each list, with -1 meaning none. A tap sets it, a long
	 * press resets it, and each adapter's getView compares every position against it.
	 */
	int dailySelectedPosition = -1;
	int noviceSelectedPosition = -1;
	int wonderfulSelectedPosition = -1;
	
	/**
	 * These flags mirror which task list is visible; bindViews sets at most one, and the header
	 * click handlers clear the other two whenever they set one, so at most one is true.
	 */
	Boolean dailyExpanded = false;
	Boolean noviceExpanded = false;
	Boolean wonderfulExpanded = false;

	private Boolean showDefault = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProgressDialogStyle.create(this);
		userApi = new UserApi();
		// The extra is read only when present, so a plain launch leaves type at 0 and bindViews
		// opens none of the lists.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("type")) {
			type = getIntent().getExtras().getInt("type");
		}
		prefs = new PrefsWrapper(this);
		setContentView(R.layout.center_daily_task);
		// The layout must be set before bindViews looks up views, and bindViews must run before
		// bindListeners, which attaches listeners to the views it stored.
		bindViews();
		// Both loads return at once and do their work on worker threads; the lists stay empty
		// until loadTaskLists posts its adapters.
		loadUserPoint();
		loadTaskLists();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here means a task finished on a screen opened from this one shows its new
		// state and the new point total when the user comes back.
		loadUserPoint();
		loadTaskLists();
	}

	// 初始化控件与参数
	private void bindViews() {
		dailyTaskFrame = (FrameLayout) findViewById(R.id.daily_task_framelayout);
		noviceTaskFrame = (FrameLayout) findViewById(R.id.novice_task_framelayout);
		wonderfulTaskFrame = (FrameLayout) findViewById(R.id.wonderful_task_framelayout);
		
		dailyTaskListView = (ListView) findViewById(R.id.daily_task_listview);
		noviceTaskListView = (ListView) findViewById(R.id.novice_task_listview);
		wonderfulTaskListView = (ListView) findViewById(R.id.wonderful_task_listview);
		currentIntegralText = (TextView) findViewById(R.id.current_integral_text);
		lotteryDrawButton = (Button) findViewById(R.id.lottery_draw_btn);
		taskTitle = (TextView) findViewById(R.id.task_title);

		// Only the list named by type is made visible; the others keep their layout visibility.
		// The matching flag is set too, so the first tap on that header collapses the list instead
		// of trying to open it again.
		if (type == 1) {
			dailyTaskListView.setVisibility(View.VISIBLE);
			dailyExpanded = true;
		} else if (type == 2) {
			noviceTaskListView.setVisibility(View.VISIBLE);
			noviceExpanded = true;
		} else if (type == 3) {
			wonderfulTaskListView.setVisibility(View.VISIBLE);
			wonderfulExpanded = true;
		}
	}

	// 初始化listeners
	private void bindListeners() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		lotteryDrawButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CenterDailyTask.this,
						CenterLuckyDraw.class);
				startActivity(intent);
			}
		});

		dailyTaskListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						UserTask task = dailyTasks.get(position);
						// Storing the position and notifying the adapter makes getView rebind the
						// visible rows, opening this row's detail panel and closing any panel
						// opened before.
						dailySelectedPosition = position;
						dailyTaskAdapter.notifyDataSetChanged();
					}
				});
		dailyTaskListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press on any row clears the selection so every detail panel
						// closes; returning true consumes the event so no normal click follows it.
						dailySelectedPosition = -1;
						dailyTaskAdapter.notifyDataSetChanged();
						return true;
					}
				});

		noviceTaskListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						UserTask task = noviceTasks.get(position);
						noviceSelectedPosition = position;
						noviceTaskAdapter.notifyDataSetChanged();
					}
				});
		noviceTaskListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				noviceSelectedPosition = -1;
				noviceTaskAdapter.notifyDataSetChanged();
				return true;
			}
		});
		wonderfulTaskListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						UserTask task = wonderfulTasks.get(position);
						wonderfulSelectedPosition = position;
						wonderfulTaskAdapter.notifyDataSetChanged();
					}
				});
		wonderfulTaskListView
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				wonderfulSelectedPosition = -1;
				wonderfulTaskAdapter.notifyDataSetChanged();
				return true;
			}
		});
		// Accordion toggle: tapping the daily header while it is closed shows its list and hides
		// the other two, and tapping it while open hides all three. The novice and wonderful
		// headers below follow the same pattern.
		dailyTaskFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dailyExpanded) {
					dailyExpanded = true;
					noviceExpanded = false;
					wonderfulExpanded = false;
					dailyTaskListView.setVisibility(View.VISIBLE);
					noviceTaskListView.setVisibility(View.GONE);
					wonderfulTaskListView.setVisibility(View.GONE);
				} else if (dailyExpanded) {
					dailyExpanded = false;
					noviceExpanded = false;
					wonderfulExpanded = false;
					dailyTaskListView.setVisibility(View.GONE);
					noviceTaskListView.setVisibility(View.GONE);
					wonderfulTaskListView.setVisibility(View.GONE);
				}
			}
		});
		noviceTaskFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!noviceExpanded) {
					noviceExpanded = true;
					dailyExpanded = false;
					wonderfulExpanded = false;
					noviceTaskListView.setVisibility(View.VISIBLE);
					dailyTaskListView.setVisibility(View.GONE);
					wonderfulTaskListView.setVisibility(View.GONE);
				} else if (noviceExpanded) {
					noviceExpanded = false;
					dailyExpanded = false;
					wonderfulExpanded = false;
					noviceTaskListView.setVisibility(View.GONE);
					dailyTaskListView.setVisibility(View.GONE);
					wonderfulTaskListView.setVisibility(View.GONE);
				}
			}
		});
		wonderfulTaskFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!wonderfulExpanded) {
					wonderfulExpanded = true;
					dailyExpanded = false;
					noviceExpanded = false;
					wonderfulTaskListView.setVisibility(View.VISIBLE);
					noviceTaskListView.setVisibility(View.GONE);
					dailyTaskListView.setVisibility(View.GONE);
				} else if (wonderfulExpanded) {
					wonderfulExpanded = false;
					dailyExpanded = false;
					noviceExpanded = false;
					noviceTaskListView.setVisibility(View.GONE);
					dailyTaskListView.setVisibility(View.GONE);
					wonderfulTaskListView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Fetches the current user's point total on a worker thread and writes it to the header text
	 * on the UI thread.
	 */
	private void loadUserPoint() {
		new Thread(new Runnable() {
			public void run() {
				// This is a blocking remote call, hence the worker thread. On a failed result
				// nothing is posted and the text keeps whatever it showed before.
				final RequestResult result = userApi.getUserPoint(App.getCurrentUser()
						.getUsername());
				if (result.isCorrect()) {
					// Joining the integer with an empty string gives display text, so a total of
					// 120 becomes "120"; the view itself is only touched inside runOnUiThread.
					final String points = result.getInt("user_point") + "";
					runOnUiThread(new Runnable() {
						public void run() {
							currentIntegralText.setText(points);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches the three task groups one after another on a worker thread, then swaps in fresh
	 * adapters on the UI thread. The progress dialog is shown on the calling thread before the
	 * worker starts, and the UI-thread step always dismisses it.
	 */
	private void loadTaskLists() {
		progressDialog.setMessage("正在获取数据...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The second argument selects the group and matches the type codes 1, 2 and 3; the
				// third argument is 0 in all three calls.
				final RequestResult result1 = userApi.getUserTask(App.getCurrentUser()
						.getUsername(), 1, 0);
				final RequestResult result2 = userApi.getUserTask(App.getCurrentUser()
						.getUsername(), 2, 0);
				final RequestResult result3 = userApi.getUserTask(App.getCurrentUser()
						.getUsername(), 3, 0);
				runOnUiThread(new Runnable() {
					public void run() {
						// All three results must be correct. If any fails, no list is replaced and
						// a short failure toast appears, so the three lists are never partly
						// updated.
						if (result3.isCorrect() && result1.isCorrect()
								&& result2.isCorrect()) {
							try {
								dailyTasks = (List<UserTask>) result1
										.getObj("user_task");
								noviceTasks = (List<UserTask>) result2
										.getObj("user_task");
								wonderfulTasks = (List<UserTask>) result3
										.getObj("user_task");
								// New adapters are built on every successful load rather than
								// updating the old ones, so each list shows exactly the latest
								// lists fetched.
								dailyTaskAdapter = new DailyTaskAdapter(
										CenterDailyTask.this, dailyTasks);
								dailyTaskListView.setAdapter(dailyTaskAdapter);

								noviceTaskAdapter = new NoviceTaskAdapter(
										CenterDailyTask.this, noviceTasks);
								noviceTaskListView
										.setAdapter(noviceTaskAdapter);

								wonderfulTaskAdapter = new WonderfulTaskAdapter(
										CenterDailyTask.this, wonderfulTasks);
								wonderfulTaskListView
										.setAdapter(wonderfulTaskAdapter);
							} catch (Exception e) {
								// An exception while reading the results or building adapters is
								// only printed; execution continues to the dismiss call below.
								e.printStackTrace();
							}
						} else {
							Toast.makeText(CenterDailyTask.this, "数据获取失败", 0)
									.show();
						}
						// Placed after both branches so the dialog closes on success, on failure
						// and after a caught exception alike.
						progressDialog.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * Builds a share record marked with purpose "task", state "start" and the current username,
	 * then passes it with the share text and image address to WebUtils.postListener, which decides
	 * what happens next. The novice task 23 and wonderful task 33 buttons call this instead of
	 * opening a screen.
	 */
	final void shareTask() {
		SNSShare snsShare = new SNSShare();
		String shareContent = "你还在挤公交车吗？ "
				+ "快来与我一起拼车吧！低碳环保，拼车出行！";
		String shareImageUrl = "http://share.example/dl/share/task.jpg";

		snsShare.setShareContent(shareContent);
		snsShare.setSharePurpose("task");
		snsShare.setShareState("start");
		snsShare.setUsername(App.getCurrentUser().getUsername());
		WebUtils.postListener(shareContent, shareImageUrl, snsShare, this);
	}

	/**
	 * Adapter for the daily list. It reads dailySelectedPosition and prefs from the enclosing
	 * activity and starts screens with the activity as context.
	 */
	class DailyTaskAdapter extends BaseAdapter {

		private List<UserTask> tasks;
		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private Context context;

		/**
		 * The context is needed only to get the layout inflater; a failure here is printed and
		 * leaves the inflater null.
		 */
		public DailyTaskAdapter(Context context, List<UserTask> tasks) {
			try {
				this.tasks = tasks;
				inflater = (LayoutInflater) context
						.getSystemService(CenterDailyTask.this.LAYOUT_INFLATER_SERVICE);
				this.context = context;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			// A null task list makes size() throw; the exception is swallowed so the list shows
			// zero rows instead of failing.
			int i = 0;
			try {
				i = tasks.size();
			} catch (Exception e) {
			}
			return i;
		}

		@Override
		public Object getItem(int arg0) {
			return tasks.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is simply the position; nothing from the task data is used as a stable
			// id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			// A recycled row is reused as it is; only a newly inflated row lacks the ViewHolder
			// tag and needs its child views looked up.
			if (convertView == null) {
				v = inflater.inflate(R.layout.center_daily_task_list_item, null);
			} else {
				v = convertView;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.daily_task_icon);
				holder.nameText = (TextView) v.findViewById(R.id.daily_task_text);
				holder.stateText = (TextView) v.findViewById(R.id.daily_task_state_text);
				holder.contentLayout = (LinearLayout) v.findViewById(R.id.daily_task_layout_content);
				holder.contentText = (TextView) v.findViewById(R.id.daily_task_content);
				holder.doTaskView = (TextView) v.findViewById(R.id.daily_task_dotask);
				holder.taskLayout = (LinearLayout)v.findViewById(R.id.task_linearlayout);
				holder.circleView = (ImageView)v.findViewById(R.id.circle_view);
				holder.lineOne = (ImageView)v.findViewById(R.id.line_one);
				holder.lineTwo = (ImageView)v.findViewById(R.id.line_two);
				holder.lineThree = (ImageView)v.findViewById(R.id.line_three);
				v.setTag(holder);
			}
			// Colours and the circle image are reapplied on every bind, not only when the holder
			// is created, so every bound row carries the daily styling no matter what was drawn on
			// it before.
			holder.circleView.setImageResource(R.drawable.daily_task_hollow);
			holder.lineOne.setBackgroundColor(getResources().getColor(R.color.daily_text_color));
			holder.lineTwo.setBackgroundColor(getResources().getColor(R.color.daily_text_color));
			holder.lineThree.setBackgroundColor(getResources().getColor(R.color.daily_text_color));
			holder.taskLayout.setBackgroundColor(getResources().getColor(R.color.purple_bg));
			final UserTask task = tasks.get(position);
			// Task 1 shows its bare name; every other daily task appends its gift points, so a
			// task named X with 5 gift points shows "X送5积分".
			if(task.getTaskId() == 1)
				holder.nameText.setText(task.getTaskName());
			else 
				holder.nameText.setText(task.getTaskName() + "送" + task.getGiftPoint() + "积分");

			// State 0 means unfinished: the label turns green and the action button is shown. Any
			// other value counts as finished, which hides the button.
			if (task.getTaskStaet() == 0) {
				holder.stateText.setText("未完成");
				holder.stateText.setTextColor(getResources().getColor(
						R.color.green_text_color));
				holder.doTaskView.setVisibility(View.VISIBLE);
			} else {
				holder.stateText.setText("已完成");
				holder.stateText.setTextColor(getResources().getColor(
						R.color.daily_text_color));
				holder.doTaskView.setVisibility(View.GONE);
			}
			// Only the row at the selected position shows its detail panel. Every other row hides
			// it explicitly, which closes panels left open on recycled rows.
			if (position == dailySelectedPosition) {
				holder.contentLayout.setVisibility(View.VISIBLE);
			} else {
				holder.contentLayout.setVisibility(View.GONE);
			}
			// The icon is loaded only when the task has one; ImageUtils receives the task ID
			// together with the icon value.
			if (task.getIcon() != null) {
				ImageUtils.loadTaskImage(task.getTaskId(), holder.icon,
						task.getIcon());
			}
			holder.contentText.setText(task.getDetail());
			holder.doTaskView.setBackgroundResource(R.drawable.purple_button_bg);
			// The listener is set again on every bind, so a recycled row's button always acts on
			// the task now shown at this position.
			holder.doTaskView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// 按任务ID跳转：
					// 1：跳转至积分任务
					// 2：跳转至拼友页面
					// 3、4：跳转至首页
					switch (task.getTaskId()) {
					case 1:
						intent = new Intent(CenterDailyTask.this, CenterIntegralTask.class);
						break;
					case 2:
						intent = new Intent(CenterDailyTask.this, FriendActivity.class);
						intent.putExtra("isInteraction", "isInteraction");
						break;
					case 3:
						intent = new Intent(CenterDailyTask.this, HomeActivity.class);
						// The home cases store the isInteraction flag in prefs rather than passing
						// an extra, and FLAG_ACTIVITY_CLEAR_TOP closes the activities above an
						// existing home instance instead of stacking a new one on top.
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 4:
						intent = new Intent(CenterDailyTask.this, HomeActivity.class);
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					}
					// A task ID with no case leaves intent null, so its button does nothing.
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			return v;
		}

		/**
		 * Holds the row's child views in the row's tag so findViewById runs only once for each
		 * inflated row.
		 */
		class ViewHolder {
			public ImageView icon;
			public TextView nameText;
			public TextView stateText;
			public LinearLayout contentLayout;
			public TextView contentText;
			public TextView doTaskView;
			public ImageView circleView,lineOne,lineTwo,lineThree;
			public LinearLayout taskLayout;
		}

	}

	/**
	 * Adapter for the novice list: the same row handling as the daily adapter, with blue styling,
	 * the gift suffix on every name, and novice task IDs in its switch.
	 */
	class NoviceTaskAdapter extends BaseAdapter {

		private List<UserTask> tasks;
		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private Context context;

		public NoviceTaskAdapter(Context context, List<UserTask> tasks) {
			try {
				this.tasks = tasks;
				inflater = (LayoutInflater) context
						.getSystemService(CenterDailyTask.this.LAYOUT_INFLATER_SERVICE);
				this.context = context;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			int i = 0;
			try {
				i = tasks.size();
			} catch (Exception e) {
			}
			return i;
		}

		@Override
		public Object getItem(int arg0) {
			return tasks.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater
						.inflate(R.layout.center_daily_task_list_item, null);
			} else {
				v = convertView;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.daily_task_icon);
				holder.nameText = (TextView) v.findViewById(R.id.daily_task_text);
				holder.stateText = (TextView) v
						.findViewById(R.id.daily_task_state_text);
				holder.contentLayout = (LinearLayout) v
						.findViewById(R.id.daily_task_layout_content);
				holder.contentText = (TextView) v.findViewById(R.id.daily_task_content);
				holder.doTaskView = (TextView) v.findViewById(R.id.daily_task_dotask);
				holder.circleView = (ImageView)v.findViewById(R.id.circle_view);
				holder.lineOne = (ImageView)v.findViewById(R.id.line_one);
				holder.lineTwo = (ImageView)v.findViewById(R.id.line_two);
				holder.lineThree = (ImageView)v.findViewById(R.id.line_three);
				holder.taskLayout = (LinearLayout)v.findViewById(R.id.task_linearlayout);
				v.setTag(holder);
			}
			holder.circleView.setImageResource(R.drawable.novice_task_hollow);
			holder.lineOne.setBackgroundColor(getResources().getColor(R.color.novice_text_color));
			holder.lineTwo.setBackgroundColor(getResources().getColor(R.color.novice_text_color));
			holder.lineThree.setBackgroundColor(getResources().getColor(R.color.novice_text_color));
			holder.taskLayout.setBackgroundColor(getResources().getColor(R.color.blue_bg));
			final UserTask task = tasks.get(position);
			// Unlike the daily list, every novice name carries the gift suffix, with no exception
			// for any ID.
			holder.nameText.setText(task.getTaskName() + "送" + task.getGiftPoint() + "积分");

			if (task.getTaskStaet() == 0) {
				holder.stateText.setText("未完成");
				holder.stateText.setTextColor(getResources().getColor(
						R.color.green_text_color));
				holder.doTaskView.setVisibility(View.VISIBLE);
			} else {
				holder.stateText.setText("已完成");
				holder.stateText.setTextColor(getResources().getColor(
						R.color.novice_text_color));
				holder.doTaskView.setVisibility(View.GONE);
			}
			// Opens only the row matching noviceSelectedPosition and hides the detail panel on all
			// others, including recycled rows.
			if (position == noviceSelectedPosition) {
				holder.contentLayout.setVisibility(View.VISIBLE);
			} else {
				holder.contentLayout.setVisibility(View.GONE);
			}
			if (task.getIcon() != null) {
				ImageUtils.loadTaskImage(task.getTaskId(), holder.icon,
						task.getIcon());
			}
			holder.contentText.setText(task.getDetail());
			holder.doTaskView.setBackgroundResource(R.drawable.blue_button_bg);
			holder.doTaskView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = null;
					// 按任务ID跳转：
					// 6-11、25：跳转到个人资料编辑
					// 12、13：地址设置
					// 14-17：跳转至车主信息页面
					// 18：跳转至车辆照片页面
					// 19、20、26：跳转至首页
					// 21：跳转至拼友页面
					// 22：跳转至积分抽奖
					// 23：分享
					// 24：支付宝
					// 27：跳转至手机认证
					// 28：跳转至身份认证
					// 29：跳转至车主认证
					// 30：跳转至驾驶证照片
					switch (task.getTaskId()) {
					case 6:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 7:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 8:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 9:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 10:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 11:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 12:
						intent = new Intent(CenterDailyTask.this,
								CenterAddressActivity.class);
						break;
					case 13:
						intent = new Intent(CenterDailyTask.this,
								CenterAddressActivity.class);
						break;
					case 14:
						intent = new Intent(CenterDailyTask.this,
								CenterCarownerInfoActivity.class);
						break;
					case 15:
						intent = new Intent(CenterDailyTask.this,
								CenterCarownerInfoActivity.class);
						break;
					case 16:
						intent = new Intent(CenterDailyTask.this,
								CenterCarownerInfoActivity.class);
						break;
					case 17:
						intent = new Intent(CenterDailyTask.this,
								CenterCarownerInfoActivity.class);
						break;
					case 18:
						intent = new Intent(CenterDailyTask.this,
								CarPhotoActivity.class);
						break;
					case 19:
						intent = new Intent(CenterDailyTask.this,
								HomeActivity.class);
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 20:
						intent = new Intent(CenterDailyTask.this,
								HomeActivity.class);
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 21:
						intent = new Intent(CenterDailyTask.this,
								FriendActivity.class);
						intent.putExtra("isInteraction", "isInteraction");
						break;
					case 22:
						intent = new Intent(CenterDailyTask.this,
								CenterLuckyDraw.class);
						break;
					// Sharing starts no activity; intent stays null, so the check below skips
					// startActivity and only shareTask runs.
					case 23:
						shareTask();
						break;
					case 24:
						intent = new Intent(CenterDailyTask.this,
								CenterAliPay.class);
						break;
					case 25:
						intent = new Intent(CenterDailyTask.this, ProfileEditActivity.class);
						break;
					case 26:
						intent = new Intent(CenterDailyTask.this, HomeActivity.class);
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 27:
						intent = new Intent(CenterDailyTask.this, CenterPhoneVerify.class);
						break;
					case 28:
						intent = new Intent(CenterDailyTask.this, CenterIdentityVerify.class);
						break;
					case 29:
						intent = new Intent(CenterDailyTask.this, CenterCarownerVerify.class);
						break;
					case 30:
						intent = new Intent(CenterDailyTask.this,DriverLicencePhotoActivity.class);
						break;
					}
					// IDs outside 6 to 30 reach this point with a null intent and do nothing.
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			return v;
		}

		class ViewHolder {
			public ImageView icon;
			public TextView nameText;
			public TextView stateText;
			public LinearLayout contentLayout;
			public TextView contentText;
			public TextView doTaskView;
			public ImageView circleView,lineOne,lineTwo,lineThree;
			public LinearLayout taskLayout;
		}

	}

	/**
	 * Adapter for the wonderful list: the same row handling as the others, with red styling,
	 * wonderful task IDs 31 to 35 in its switch, and a special state display for task 35.
	 */
	class WonderfulTaskAdapter extends BaseAdapter {

		private List<UserTask> tasks;
		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private Context context;

		public WonderfulTaskAdapter(Context context, List<UserTask> tasks) {
			try {
				this.tasks = tasks;
				inflater = (LayoutInflater) context
						.getSystemService(CenterDailyTask.this.LAYOUT_INFLATER_SERVICE);
				this.context = context;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			int i = 0;
			try {
				i = tasks.size();
			} catch (Exception e) {
			}
			return i;
		}

		@Override
		public Object getItem(int arg0) {
			return tasks.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater
						.inflate(R.layout.center_daily_task_list_item, null);
			} else {
				v = convertView;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.daily_task_icon);
				holder.nameText = (TextView) v.findViewById(R.id.daily_task_text);
				holder.stateText = (TextView) v
						.findViewById(R.id.daily_task_state_text);
				holder.contentLayout = (LinearLayout) v
						.findViewById(R.id.daily_task_layout_content);
				holder.contentText = (TextView) v.findViewById(R.id.daily_task_content);
				holder.doTaskView = (TextView) v.findViewById(R.id.daily_task_dotask);
				holder.circleView = (ImageView)v.findViewById(R.id.circle_view);
				holder.lineOne = (ImageView)v.findViewById(R.id.line_one);
				holder.lineTwo = (ImageView)v.findViewById(R.id.line_two);
				holder.lineThree = (ImageView)v.findViewById(R.id.line_three);
				holder.taskLayout = (LinearLayout)v.findViewById(R.id.task_linearlayout);
				v.setTag(holder);
			}
			holder.circleView.setImageResource(R.drawable.wonderful_task_hollow);
			holder.lineOne.setBackgroundColor(getResources().getColor(R.color.wonderful_text_color));
			holder.lineTwo.setBackgroundColor(getResources().getColor(R.color.wonderful_text_color));
			holder.lineThree.setBackgroundColor(getResources().getColor(R.color.wonderful_text_color));
			holder.taskLayout.setBackgroundColor(getResources().getColor(R.color.red_bg));
			final UserTask task = tasks.get(position);
			holder.nameText.setText(task.getTaskName() + "送" + task.getGiftPoint() + "积分");
			// Task 35 has no finished state: its label is hidden and its button always shown,
			// whatever its state value.
			if (task.getTaskId() == 35) {
				holder.stateText.setVisibility(View.GONE);
				holder.doTaskView.setVisibility(View.VISIBLE);
			} else if (task.getTaskStaet() == 0) {
				holder.stateText.setText("未完成");
				// The other branches make the label visible again because a recycled row may have
				// hidden it while showing task 35.
				holder.stateText.setVisibility(View.VISIBLE);
				holder.stateText.setTextColor(getResources().getColor(
						R.color.green_text_color));
				holder.doTaskView.setVisibility(View.VISIBLE);
			} else {
				holder.stateText.setText("已完成");
				holder.stateText.setVisibility(View.VISIBLE);
				holder.stateText.setTextColor(getResources().getColor(
						R.color.wonderful_text_color));
				holder.doTaskView.setVisibility(View.GONE);
			}
			if (position == wonderfulSelectedPosition) {
				holder.contentLayout.setVisibility(View.VISIBLE);
			} else {
				holder.contentLayout.setVisibility(View.GONE);
			}
			if (task.getIcon() != null) {
				ImageUtils.loadTaskImage(task.getTaskId(), holder.icon,
						task.getIcon());
			}
			holder.contentText.setText(task.getDetail());
			holder.doTaskView.setBackgroundResource(R.drawable.red_button_bg);
			holder.doTaskView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = null;
					// 任务ID 31 ： 跳转至积分抽奖
					// 32：跳转至首页
					// 33：分享
					// 34: 邀请手机通讯录
					// 35：意见反馈
					switch (task.getTaskId()) {
					case 31:
						intent = new Intent(CenterDailyTask.this,
								CenterLuckyDraw.class);
						break;
					case 32:
						intent = new Intent(CenterDailyTask.this,
								HomeActivity.class);
						prefs.putBoolean("isInteraction", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						break;
					case 33:
						// As in the novice list, sharing starts no activity, so intent stays null
						// and startActivity is skipped.
						shareTask();
						break;
					case 34:
						intent = new Intent(CenterDailyTask.this,
								InviteContacter.class);
						break;
					case 35:
						intent = new Intent(CenterDailyTask.this,
								CenterFeedBack.class);
						break;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			});
			return v;
		}

		class ViewHolder {
			public ImageView icon;
			public TextView nameText;
			public TextView stateText;
			public LinearLayout contentLayout;
			public TextView contentText;
			public TextView doTaskView;
			public ImageView circleView,lineOne,lineTwo,lineThree;
			public LinearLayout taskLayout;
		}

	}

}

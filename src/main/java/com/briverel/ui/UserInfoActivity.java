/*
 * Shows another user's profile, looked up by the "username" extra, and lets the current user
 * message them, add or delete them as a friend, open their trips and open their evaluations.
 * onCreate binds the views, fills them from the local contact table and cached or server UserInfo,
 * starts a raw thread for evaluation statistics, and starts LoadData for the full server profile
 * and phone. The fields username, contact, userInfo, phone, sex, role and statistics are shared.
 * Background work writes them, and the UI thread reads them through refreshUi, showUserInfo and
 * the click handlers. The contact field decides whether the friend button runs AddFriend or
 * DelFriend, and those tasks flip it on success.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.MessageApi;
import com.briverel.hessian.UserApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.CreditBar;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.ContactsUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.MyLog;
import com.briverel.utils.ServerDB;

import java.util.Date;
import java.util.Map;

/**
 * 个人信息
 * 
 */
public class UserInfoActivity extends BaseActivity {
	TextView nicknameView;
	TextView sexView;
	TextView signatureView;

	private Button messageButton;
	Button addFriendButton;

	private Button lineButton;

    private ImageButton backButton;

	/**
	 * Key for every lookup on this screen: the local contact row, both server calls, the avatar
	 * and the extras passed to the next screens.
	 */
	String username;
	/**
	 * Filled by LoadData only when the phone request succeeds; refreshUi uses it to find a
	 * matching name in the device's contacts.
	 */
	String phone;
	/**
	 * Null until UserInfo.getInfoFromDBorServer returns a value or later calls back with one.
	 */
	UserInfo userInfo;
	/**
	 * Non-null means the profile user is a friend. It sets the friend button's label and whether a
	 * tap adds or deletes.
	 */
	Contact contact;
	private ImageView headView;
	private TextView districtView;
    private TextView plateNumberView;
    /**
     * Written by LoadData from the server "sex" value; refreshUi shows 0 as female and any other
     * value as male.
     */
    int sex;
    /**
     * Copy of sex taken just before each setUserHead call.
     */
    int headSex;

    private TextView isFriendView;
    
    private CreditBar creditBar;
    private EvaluateBar evaluateBar;
    private LinearLayout evaluateLayout;
    private LinearLayout bottomLayout;

    private TextView identityView;
	/**
	 * Server statistics map, written on the loadStatistics thread and read inside the
	 * runOnUiThread block it posts.
	 */
	Map<String, Object> statistics = null;
	/**
	 * Server "role" of the profile user, passed on to UserLineActivity; it stays 0 until LoadData
	 * succeeds.
	 */
	int role = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_info_activity);

		// The launching intent must carry extras with a "username" string; initData compares it
		// with the current user's name right away.
		username = getIntent().getExtras().getString("username");
		
		// Order matters: initData and bindListeners use the views found here, and LoadData runs
		// last so its results land on bound views.
		initViews();
        initData();
        
        bindListeners();

        // No parameters are passed; the task reads the username field directly.
        new LoadData().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
		public void initViews() {
			isFriendView = (TextView) findViewById(R.id.is_friend);
			nicknameView = (TextView) findViewById(R.id.user_info_nickname);
			districtView = (TextView) findViewById(R.id.user_info_districst);
			sexView = (TextView) findViewById(R.id.user_info_sex);
			signatureView = (TextView) findViewById(R.id.user_info_signature);
            plateNumberView = (TextView) findViewById(R.id.user_info_plate_number);
			addFriendButton = (Button) findViewById(R.id.center_info_add_friend_button);
			messageButton = (Button) findViewById(R.id.center_info_message_button);
			backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
			headView = (ImageView) findViewById(R.id.user_info_head);
			creditBar = (CreditBar) findViewById(R.id.center_user_credit);
			lineButton = (Button) findViewById(R.id.btn_line);
			evaluateBar = (EvaluateBar) findViewById(R.id.evaluate_bar);
            evaluateLayout = (LinearLayout) findViewById(R.id.layout_evaluate);
            bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
            identityView = (TextView) findViewById(R.id.evaluation_identity_textview);
            // The label follows the current user's role: 2 gets the car-owner wording, any other
            // role the passenger wording.
            if(App.getCurrentUser().getRole()==2){
                identityView.setText("车主评价：");
            }else{
                identityView.setText("乘客评价：");
            }
		}

    /**
     * 绑定监听
     */
        public void bindListeners() {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
			addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeated taps alternate because AddFriend sets contact and DelFriend clears
					// it, each only on success.
					if (contact == null) {
						new AddFriend().execute(username);
					} else {
						new DelFriend().execute(username);
					}
				}
			});
			messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this,
                            FriendChatActivity.class);
                    intent.putExtra("to_username", username);
					// If the profile has not loaded yet, only the username goes to the chat
					// screen.
					if (userInfo != null) {
						intent.putExtra("to_nickname", userInfo.getNickname());
					}
                    startActivity(intent);
                }
			});
			
			lineButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfoActivity.this,
							UserLineActivity.class);
					// Sends 0 if LoadData has not yet set role.
					intent.putExtra("role", role);
					intent.putExtra("username", username);
					startActivity(intent);
				}
			});

			evaluateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity.this,EvaluateActivity.class);
                    intent.putExtra("username", username);
                    startActivity(intent);
                }
            });
    }

    /**
     * 初始化数据
     */
	private void initData() {
		// 默认不可见
		messageButton.setVisibility(View.GONE);
		// On the current user's own profile, the bottom bar and the friend button are hidden.
		if (username.equals(App.getCurrentUser().getUsername())) {
			bottomLayout.setVisibility(View.GONE);
			addFriendButton.setVisibility(View.GONE);
		}
        if(App.getCurrentUser().getRole()==1) {
            evaluateLayout.setVisibility(View.VISIBLE);
        }else{
            evaluateLayout.setVisibility(View.VISIBLE);
        }

		try {
			username = getIntent().getStringExtra("username");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 显示信息
		DBAdapter dba = new DBAdapter(this);
		dba.open();
		// A local row means the user is already a friend, which refreshUi shows as the delete
		// label.
		contact = dba.getContact(username); // 本地数据是否有，显示【加好友或删除好友】
		dba.close();

		// May return at once with a cached value or null. When the listener fires, it replaces
		// userInfo and redraws.
		userInfo = UserInfo.getInfoFromDBorServer(username, false,
				new UserInfo.OnGetInfoListener() {
					@Override
					public void onResult(UserInfo info) {
						userInfo = info;
						refreshUi();
					}
				});

		if (userInfo != null) {
			refreshUi();
			// sex still holds its default 0 here because LoadData starts after initData. The first
			// avatar uses 0, and LoadData.onResult draws it again with the loaded value.
			headSex = sex;
		}
		UserInfo.setUserHead(username, headView, headSex, false);

		// Passes 1 when the current user's role is 2 and 2 otherwise. In loadStatistics, 2 reads
		// the car counts and 1 the passenger counts.
		loadStatistics(evaluateBar, creditBar, App.getCurrentUser().getRole()==2?1:2,username);
	}

	/**
	 * 填充数据
	 * @param userInfo
	 */
	private void showUserInfo(Map<String, Object> userInfo) {
		// With no info map, the message button stays hidden and the district stays blank.
		if (userInfo != null) {
			messageButton.setVisibility(View.VISIBLE);
			role = (Integer) userInfo.get("role");
			// The server's city code is turned into a display name through the local ServerDB
			// table, opened and closed around the single lookup.
			String districtCode = userInfo.get("cityCode").toString();
			ServerDB serverDB = new ServerDB(this);
            serverDB.open();
			String city = serverDB.getNameById(districtCode);
            serverDB.close();
			districtView.setText(city);
		}
	}

	/**
	 * 更新界面
	 */
	final void refreshUi() {
		// Posting to a view runs the update on the UI thread, even when the UserInfo listener
		// calls this from elsewhere. Any exception, including a null userInfo, is logged and
		// leaves the rest of the views unchanged.
		nicknameView.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(phone != null){
						// Two lookups: the device contact id for the phone number, then that
						// contact's name, shown beside the nickname.
						String info = ContactsUtils.findContactIdByNumber(UserInfoActivity.this, phone);
						if(info != null){
							String name = ContactsUtils.findContactNameById(UserInfoActivity.this, info);
							isFriendView.setText("(好友:"+name+")");
						}
					}

					nicknameView.setText("昵称："+userInfo.getNickname());	
					sexView.setText((sex == 0 ? "女" : "男"));
					signatureView.setText(userInfo.getSign());
					if (contact != null) {
						addFriendButton.setText("删除好友");
					} else {
						addFriendButton.setText("添加好友");
					}
				} catch (Exception e) {
					MyLog.logException("updateUI", e);
				}
			}
		});
	}

	/**
	 * 加载评价信息和信用度
	 * @param evaluateBar
	 * @param creditBar
	 * @param role
	 */
	private void loadStatistics(final EvaluateBar evaluateBar,
			final CreditBar creditBar,final int role,final String username) {
			// Runs the server call on its own thread and hands the results to the UI thread. When
			// the result is not correct, nothing is posted and the bars keep their defaults.
			new Thread(new Runnable() {

				@Override
				public void run() {
					RequestResult result = new UserApi().getUserStatistic(username);

					if (result.isCorrect()) {
						statistics = (Map<String, Object>) result
								.getObj("userStatistic");

						UserInfoActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 设置评价
								if (evaluateBar != null) {
									try {
										if (statistics != null) {

											// Role 2 fills from the car counts and role 1 from the
											// passenger counts; any other value leaves the bar
											// unchanged.
											if (role == 2) {// 车主好评
												evaluateBar
														.setGoodCount((Integer) statistics
																.get("carGood"));
												evaluateBar
														.setBadCount((Integer) statistics
																.get("carPoor"));
												evaluateBar
														.setNormalCount((Integer) statistics
																.get("carNormal"));
											} else if (role == 1) {
												evaluateBar
														.setGoodCount((Integer) statistics
																.get("psgGood"));
												evaluateBar
														.setBadCount((Integer) statistics
																.get("psgPoor"));
												evaluateBar
														.setNormalCount((Integer) statistics
																.get("psgNormal"));
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// 设置信用度
								if (creditBar != null && statistics != null) {
									try {
										// Credit is good minus poor. For example, with psgGood 7
										// and psgPoor 2 the bar gets 5. Unlike the counts above,
										// every role other than 2 uses the passenger numbers.
										int credit = 0;
										if (role == 2) {// 车主好评
											credit = (Integer) statistics
													.get("carGood")
													- (Integer) statistics
															.get("carPoor");
										} else  {
											credit = (Integer) statistics
													.get("psgGood")
													- (Integer) statistics
															.get("psgPoor");
										}
										creditBar.setCredit(credit);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}
			}).start();
	}

	/**
	 * 加载用户数据
	 */
	class LoadData extends AsyncTask<String, Integer, Object> {
		/**
		 * Built when the task is constructed in onCreate, on the UI thread, and shown in
		 * onPreExecute.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(UserInfoActivity.this);

		@Override
		protected Object doInBackground(String... params) {
			return getUserInfo(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((RequestResult) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在加载资料...");
			progressDialog.show();
		}

		/**
		 * Runs off the UI thread and makes two server calls in a row. A failed phone call only
		 * leaves phone null, and the returned result is the profile call alone.
		 */
		protected RequestResult getUserInfo(String... params) {
			RequestResult result = new UserApi().getUserInfoAll(username);
			RequestResult phoneResult = new MessageApi().getPhone(username);
			if(phoneResult.isCorrect()){
				phone = phoneResult.getString("phone");
			}
			
			if (result.isCorrect()) {
				Map<String, Object> userInfo = (Map<String, Object>) result
						.getObj("info");
				
				sex = (Integer) userInfo.get("sex");
			}
			return result;
		}

		/**
		 * On success, shows the district and redraws the avatar with the loaded sex; on failure,
		 * shows the server message. Either way it closes the dialog and redraws the text fields.
		 */
		protected void onResult(RequestResult result) {
			if (result.isCorrect()) {
				Map<String, Object> userInfo = (Map<String, Object>) result
						.getObj("info");
				showUserInfo(userInfo);
				headSex = sex;
				UserInfo.setUserHead(username, headView, headSex, false);
			} else {
				Toast.makeText(UserInfoActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			}

			progressDialog.dismiss();
			refreshUi();// 刷新性别和签名
		}
	}

	/**
	 * 添加好友
	 */
	class AddFriend extends AsyncTask<String, Integer, Object> {
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(UserInfoActivity.this);
		Contact added;

		@Override
		protected Object doInBackground(String... params) {
			return addFriend(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onAddResult((RequestResult) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在添加好友...");
			progressDialog.show();
		}

		protected RequestResult addFriend(String... params) {
			MessageApi messageApi = new MessageApi();
			// Once the add succeeds, this object becomes the field that DelFriend later sends to
			// delContact.
			added = new Contact();
			added.setUsername(App.getCurrentUser().getUsername());
			added.setFriend(username);
			RequestResult result = messageApi.addContact(added);
			return result;
		}

        /**
         * Success stores the sent contact so the next tap deletes. It saves a local row and sets
         * FriendContacterFragMent's static needRefresh flag.
         */
        protected void onAddResult(RequestResult result) {
            if (result.isCorrect()) {
                addFriendButton.setText("删除好友");
                UserInfoActivity.this.contact = added;

                DBAdapter dbAdapter = new DBAdapter(UserInfoActivity.this);
                dbAdapter.open();
                // This is a separate local copy with an add date; the field contact holds the
                // object sent to the server.
                Contact contact = new Contact();
                contact.setUsername(App.getCurrentUser().getUsername());
                contact.setAddDate(new Date());
                contact.setFriend(username);
                // The nickname is stored only if the profile has loaded.
                if (userInfo != null)
                    contact.setNickname(userInfo.getNickname());
                dbAdapter.saveContact(contact);
				dbAdapter.close();
				FriendContacterFragMent.needRefresh = true;

				Toast.makeText(UserInfoActivity.this, "添加好友成功", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(UserInfoActivity.this, result.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
			progressDialog.dismiss();
        }
	}

	/**
	 * 删除好友
	 */
	class DelFriend extends AsyncTask<String, Integer, Object> {
		ProgressDialogStyle progressDialog = ProgressDialogStyle
				.create(UserInfoActivity.this);

		@Override
		protected Object doInBackground(String... params) {
			return delFriend(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDelResult((RequestResult) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在删除好友...");
			progressDialog.show();
		}

		/**
		 * Sends whichever contact the field holds: the local row found in initData or the one sent
		 * by AddFriend.
		 */
		protected RequestResult delFriend(String... params) {
			MessageApi messageApi = new MessageApi();
			RequestResult result = messageApi.delContact(contact);
			return result;
		}

		protected void onDelResult(RequestResult result) {
			if (result.isCorrect()) {
				addFriendButton.setText("添加好友");
				DBAdapter dbAdapter = new DBAdapter(UserInfoActivity.this);
				dbAdapter.open();
				// Removes the local row by the friend's username, then clears contact so the next
				// tap adds again.
				dbAdapter.deleteContact(username);
                dbAdapter.close();
				contact = null;
				FriendContacterFragMent.needRefresh = true;

				Toast.makeText(UserInfoActivity.this, "删除好友成功", Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(UserInfoActivity.this, result.getMsg(),
						Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}
	}

}

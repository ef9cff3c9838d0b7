/*
 * Lets the user pick phone contacts, or type a number, and sends each of them an SMS invitation
 * from the device. Contacts come from a cursor that loadContacts queries again on every search
 * edit and hands to a new adapter that shares selectedPhones. The invite click builds the phones
 * batch, and a confirm dialog calls sendSms. The sent-broadcast receiver then writes the messages
 * into the SMS provider and uploads each number through UserApi. Both receivers are registered in
 * onCreate and unregistered in onDestroy, which also closes the cursor.
 */
package com.briverel.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.SMSInvite;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.InviteContacterAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.ContactsWrapper;
import com.briverel.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请联系人界面
 * */
public class InviteContacter extends BaseActivity {

	private ListView listView;

	CheckBox selectAllCb;
	private Cursor cursor;
	private Button inviteButton;
	private ImageButton backButton;
	private ImageButton clearButton;
	EditText searchEdit;
	InviteContacterAdapter adapter;

	/**
	 * These action strings are used by both the IntentFilters registered in onCreate and the
	 * PendingIntents built in sendSms, so the two must stay equal for the receivers to fire.
	 */
	String sentAction = "SENT_SMS_ACTION";
	String deliveredAction = "DELIVERED_SMS_ACTION";

	/**
	 * The same list instance is passed to every adapter that loadContacts creates, so a new search
	 * does not lose it, and the invite click reads it as the chosen recipients.
	 */
	List<String> selectedPhones = new ArrayList<String>();

	/**
	 * Holds the recipients of the current send; onClick fills it, then sendSms, writeSmsToDatabase
	 * and uploadInvites all read it.
	 */
	List<String> phones = new ArrayList<String>();

	/**
	 * Default message body, used unless the intent carries a non-null, non-empty invite_text
	 * extra; the same text is both sent and written to the SMS provider.
	 */
	String inviteText = "我在用畅行顺风，确实不错喔，推荐给你！下载地址:http://www.changxing.example/apk";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contacter);

		registerReceiver(sentReceiver, new IntentFilter(sentAction));
		registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));

		String inviteTextFromIntent = getIntent().getStringExtra("invite_text");
		if (inviteTextFromIntent != null && inviteTextFromIntent.length() > 0) {
			inviteText = inviteTextFromIntent;
		}

		selectAllCb = (CheckBox) findViewById(R.id.invite_contacer_select_all_cb);
		selectAllCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// CompoundButton toggles its checked state before it runs its click listener,
					// so the listener installed here handles the same click: checking the box
					// selects all rows, and unchecking it clears them.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 监听全选与取消全选按钮
						if (selectAllCb.isChecked()) {
							selectAllCb.setText("取消选择");
							selectAllCb
									.setOnClickListener(new SelectButtonOnClickListener());
						}
						if (!selectAllCb.isChecked()) {
							selectAllCb.setText("选择");
							selectAllCb
									.setOnClickListener(new CancelSelectButtonOnClickListener());
						}

					}
				});

		// 邀请按钮监听器
		inviteButton = (Button) findViewById(R.id.invite_contacer_btn_invite);
		inviteButton.setOnClickListener(new InviteButtonOnClickListener());

		backButton = (ImageButton) findViewById(R.id.invite_contacter_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InviteContacter.this.onBackPressed();
			}
		});
		clearButton = (ImageButton) findViewById(R.id.invite_contacter_clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchEdit.setText("");
			}
		});
		listView = (ListView) findViewById(R.id.contacter_invite_listview);
		listView.setOnItemClickListener(new ContacterListItemOnClickListener());
		listView.setOnScrollListener(new ScrollState());

		searchEdit = (EditText) findViewById(R.id.invite_contacter_edittext_search);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
								int count) {
				// Every keystroke queries the contacts again and replaces the adapter, so
				// selections must live in selectedPhones rather than in the cursor.
				loadContacts(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int After,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		loadContacts(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 关闭游标并注销短信广播接收器
		try {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			// unregisterReceiver throws if a receiver is not registered; the catch lets
			// super.onDestroy still run.
			unregisterReceiver(deliveredReceiver);
			unregisterReceiver(sentReceiver);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// 搜索列表
	final void loadContacts(String key) {
		// The previous cursor is closed before it is replaced, because the new adapter only
		// receives the new cursor.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
			cursor = null;
		}
		cursor = ContactsWrapper.getInstance().searchContacts(this, key, null, -1);
		adapter = new InviteContacterAdapter(this, listView,
				R.layout.contacter_delete_list_item, cursor, selectedPhones);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	// 监听全选按钮
	class SelectButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			adapter.selectAll();
			adapter.notifyDataSetChanged();
		}
	}

	// 取消全选按钮
	class CancelSelectButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			adapter.clearSelection();
			adapter.notifyDataSetChanged();
		}
	}

	// ListView项的监听
	class ContacterListItemOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			adapter.toggleSelection(position);
		}
	}

	// ListView滚动监听器，停止滚动时刷新列表
	class ScrollState implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Photos are switched off while the user drags and switched back on only at idle;
			// invalidateViews then redraws the visible rows with their photos.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				adapter.setShowPhoto(false);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapter.setShowPhoto(true);
				listView.invalidateViews();
			}

		}
	}

	// 邀请按钮监听器
	class InviteButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The flag stays set until the send is confirmed, so the sent receiver records and
			// uploads only a confirmed batch, and only once.
			inviteSent = true;
			// Cleared on each click so that numbers from an earlier batch never carry over.
			phones.clear();

			if (selectedPhones.size() == 0) {
				// Suppose nothing is selected and the search matched no contact, for example a
				// typed number that belongs to nobody in the list: the count is 0, so the search
				// text itself becomes the single recipient if it passes isMobileNumber.
				if (listView.getCount() == 0) {
					if (CommonUtils.isMobileNumber(searchEdit.getText()
							.toString())) {
						phones.add(searchEdit.getText().toString());
					} else {
						Toast.makeText(InviteContacter.this, "请输入正确的手机号码",
								1000).show();
					}
				} else {
					Toast.makeText(InviteContacter.this, "你没有选中想邀请的联系人",
							1000).show();
				}
			} else {
				phones.addAll(selectedPhones);
			}

			// With no valid recipient, only the toast above is shown and no dialog opens.
			if (phones.size() == 0) {
				return;
			}

			MsgDialog
					.showConfirmDialog(InviteContacter.this, "提示",
							"即将使用您的手机发送短信邀请好友！", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is cleared just before sending, so the first
									// successful sent broadcast of this batch records and uploads
									// it.
									inviteSent = false;
									sendSms(inviteText);
									adapter.clearSelection();
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
		}
	}

	boolean inviteSent = false;

	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The result code is set by the SMS system for the sent PendingIntent; any value other
			// than RESULT_OK counts as a failure.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if (!inviteSent) {
					inviteSent = true;
					writeSmsToDatabase();
					uploadInvites();
				}
				Toast.makeText(context, "邀请短信发送成功", Toast.LENGTH_SHORT).show();
				// Unlike the recording and upload, this callback runs on every successful
				// broadcast; it runs on its own thread to stay off the main thread.
				new Thread(new Runnable() {
					public void run() {
						new UserApi().inviteCallback(App.getCurrentUser().getUsername());	
					}
				}).start();	
				break;
			default:
				Toast.makeText(InviteContacter.this, "邀请短信发送失败",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "收信人已经成功接收", Toast.LENGTH_SHORT).show();

		}
	};

	void sendSms(String text) {
		SmsManager smsManager = SmsManager.getDefault();

		// Request code 0 with flags 0 yields the same PendingIntent on every call, so one sent
		// intent and one delivered intent serve all recipients.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				sentAction), 0);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		sentIntents.add(sentPI);

		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
				new Intent(deliveredAction), 0);
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		deliveryIntents.add(deliverPI);

		// divideMessage splits text that is too long for one SMS into parts, and the loop sends
		// them as one multipart message per recipient.
		ArrayList<String> msgs = smsManager.divideMessage(text);

		for (int i = 0; i < phones.size(); i++) {

			smsManager.sendMultipartTextMessage(phones.get(i), null, msgs,
					sentIntents, deliveryIntents);
		}
	}

	final void uploadInvites() {
		try {
			if (phones.size() > 0) {
				// A copy is taken so that a later click clearing phones cannot change the list
				// while the thread is iterating it.
				final List<String> uploadPhones = new ArrayList<String>(phones);
				new Thread(new Runnable() {
					public void run() {
						for (String phone : uploadPhones) {
							// Each number has its own try, so one failed upload does not stop the
							// rest.
							try {
								UserApi api = new UserApi();
								SMSInvite entity = new SMSInvite();
								entity.setUsername(App.getCurrentUser().getUsername());
								entity.setInvitePhone(phone);
								entity.setType(0);
								api.addSMSInvite(App.getCurrentUser().getUsername(), entity);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
	}

	final void writeSmsToDatabase() {
		try {
			for (String phone : phones) {
				ContentValues values = new ContentValues();
				values.put("date", System.currentTimeMillis());
				values.put("read", 0);
				// In the Android SMS provider, type 2 is the sent box; read 0 marks the row as
				// unread.
				values.put("type", 2);
				values.put("address", phone);
				values.put("body", inviteText);

				getContentResolver().insert(Uri.parse("content://sms"), values);
			}
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
	}
}

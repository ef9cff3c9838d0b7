/*
 * Shows the device's contacts in a searchable, selectable list and sends an invite text message to
 * the chosen numbers through SmsManager. Each change to the search field reloads the contact
 * cursor and builds a new adapter over the shared selectedContacts list. The invite button copies
 * the selection, or a typed mobile number when the filtered list is empty, into selectedPhones and
 * asks for confirmation before sending. The sent-result receiver then uploads one invite per
 * number on a background thread and writes each message into the system SMS provider. Uploads
 * carry lineId, which stays 0 unless setLineId is called first.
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
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.ContactsWrapper;
import com.briverel.utils.MyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InviteShareCarContacter extends Fragment {

	private Button inviteButton;
	private ImageButton clearButton;
	CheckBox selectAllCheckBox;
	EditText searchEdit;
	private ListView contacterListView;
	InviteContacterAdapter adapter;
	private Cursor contactsCursor;
	ProgressDialogStyle progressDialog;

	int lineId;
	/**
	 * The random suffix makes each action string unique to this fragment instance, so the
	 * receivers registered in onCreateView only hear results for messages this instance sent.
	 */
	String sentAction = "SENT_SMS_ACTION_" + UUID.randomUUID().toString();
	String deliveredAction = "DELIVERED_SMS_ACTION_" + UUID.randomUUID().toString();

	/**
	 * The same list object is passed to every adapter built in loadContacts, and the invite button
	 * reads its size as the current selection.
	 */
	List<String> selectedContacts = new ArrayList<String>(); // 通讯录选中的项目
	/**
	 * Cleared and refilled on every invite click, then read by sendInviteSms, uploadInvites and
	 * saveSentSmsRecords.
	 */
	List<String> selectedPhones = new ArrayList<String>(); // 最终发送的手机号
	String filterText = "";
	Integer[] checkedPositions = null;
	/**
	 * Reset to false at the start of each invite click, so a cancelled dialog cannot leave an
	 * earlier confirmation active.
	 */
	boolean sendPending = false;
	
	String inviteMessage = "我在蓝途出行发布了一条拼车线路，来和我拼车吧。下载地址 http://www.carpool.example/apk";

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.invite_sharecar_local_contact, container,
				false);
		bindViews(v);
		setListeners();
		loadContacts(null);
        
        // Registered here and unregistered in onDestroyView, so the receivers live exactly as long
        // as the view.
        getActivity().registerReceiver(sentReceiver, new IntentFilter(sentAction));
        getActivity().registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * 绑定UI元素
	 */
	private void bindViews(View v) {
		selectAllCheckBox = (CheckBox) v
				.findViewById(R.id.invite_contacer_select_all_cb);
		inviteButton = (Button) v.findViewById(R.id.invite_contacer_btn_invite);
		clearButton = (ImageButton) v
				.findViewById(R.id.invite_contacter_clear_button);
		contacterListView = (ListView) v
				.findViewById(R.id.contacter_invite_listview);
		searchEdit = (EditText) v
				.findViewById(R.id.invite_contacter_edittext_search);
 
	}

	/*
	 * 初始化 ui 控件事件监听器
	 */
	private void setListeners() {
		// 选择全部 CheckBox，当选中时，点击执行选择所有联系人的操作，并且文字改为取消选择
		// 当未选择时，点击执行取消选择的操作，并且文字改回选择
		selectAllCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// A click on a CompoundButton toggles it before its click listener runs, so
					// this swap happens first. Clicking while unchecked makes the box checked,
					// installs SelectButtonOnClickListener, and that listener then selects all
					// rows.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 选择全选
						if (selectAllCheckBox.isChecked()) {
							selectAllCheckBox.setText("取消选择");
							selectAllCheckBox
									.setOnClickListener(new SelectButtonOnClickListener());
						}
						// 取消选择
						if (!selectAllCheckBox.isChecked()) {
							selectAllCheckBox.setText("选择");
							selectAllCheckBox
									.setOnClickListener(new CancelSelectButtonOnClickListener());
						}
					}
				});

		// 邀请按钮
		inviteButton.setOnClickListener(new InviteButtonOnClickListener());

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchEdit.setText("");
			}
		});

		contacterListView
				.setOnItemClickListener(new ContacterListItemOnClickListener());
		contacterListView.setOnScrollListener(new ScrollState());

		// 搜索框改变，更新 Adapter
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every keystroke, closing the old cursor and querying again. The clear
				// button's setText also lands here, so clearing the field reloads the list.
				loadContacts(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
	
	/**
	 * Exceptions are swallowed so that a failing unregister call cannot crash the teardown.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		
		try{
			if(contactsCursor != null){
				contactsCursor.close();
				contactsCursor = null;
			}
	        getActivity().unregisterReceiver(deliveredReceiver);
	        getActivity().unregisterReceiver(sentReceiver);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	};


	/**
	 * Called with null for the first load and with the search text afterwards. A cursor that is
	 * still open is closed before the new query, and each call builds a fresh adapter rather than
	 * swapping the cursor.
	 */
	final void loadContacts(String keyword) {
		try {
			if (contactsCursor != null ){
				if(!contactsCursor.isClosed() ){
					contactsCursor.close();
					contactsCursor = null;
				}
					
			}
			
			contactsCursor = ContactsWrapper.getInstance().searchContacts(
					getActivity(), keyword, null, -1);
			int count = contactsCursor.getCount();

			adapter = new InviteContacterAdapter(getActivity(),
					contacterListView, R.layout.contacter_delete_list_item,
					contactsCursor, selectedContacts);

			contacterListView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 取消选择 OnClickListener
	 */
	class CancelSelectButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 清空选择
			adapter.clearSelection();

			// 通知 Adapter 数据已更新
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * 选择 OnClickListener
	 */
	class SelectButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 执行选择工作
			adapter.selectAll();

			// 通知 Adapter 数据已更新
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * 联系人列表 ListView，OnItemClickListener，当点击项目时切换该项目的选中状态
	 */
	class ContacterListItemOnClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			// The adapter holds the toggle logic. It was built over selectedContacts, which the
			// invite button later reads.
			adapter.toggleSelection(position);
		}
	}

	/*
	 * 邀请按钮 Dialog
	 */
	class InviteButtonOnClickListener implements View.OnClickListener {
		/**
		 * There are three outcomes. If any contacts are selected, all of them become recipients.
		 * If none are selected and the filter shows no rows, the typed text is used if it is a
		 * mobile number; for example, typing a number that matches no contact leaves zero rows,
		 * and that number becomes the only recipient. If none are selected but rows are visible,
		 * only a toast is shown.
		 */
		@Override
		public void onClick(View v) {
			// 弹出对话框，确定后续工作
			sendPending = false;
			selectedPhones.clear();

			// 如果没有选中联系人，通过搜索框获得邀请人信息，直接邀请搜索框内容
			// 如果选中了联系人，那么邀请添加到 selectedPhones 中，并开始邀请请求
			if (selectedContacts.size() == 0) {

				// 没有选中邀请的人，查看搜索框的内容是不是符合手机号码格式

				if (contacterListView.getCount() == 0) {
					// 当前过滤列表没有数据
					if (CommonUtils
							.isMobileNumber(searchEdit.getText().toString())) {
						// 邀请人的手机号存在
						selectedPhones.add(searchEdit.getText().toString());
					} else {
						Toast.makeText(getActivity(), "请输入正确的手机号码", 1000)
								.show();
						return;
					}
				} else {
					
					Toast.makeText(getActivity(), "你没有选中想邀请的联系人", 1000).show();
					return;
				}
			} else {
				selectedPhones.addAll(selectedContacts);
			}

			MsgDialog.showConfirmDialog(getActivity(), "提示",
					"即将使用您的手机发送短信邀请好友！", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Set before sending because the sent receiver can fire right after
							// sendInviteSms. Clearing the selection afterwards leaves
							// selectedPhones untouched, since it is a separate list that is
							// already filled.
							sendPending = true;
							sendInviteSms(inviteMessage);
							
							// 清空选择
							adapter.clearSelection();
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

		}
	}

	/**
	 * Builds one sent and one delivered PendingIntent, each limited to this package and using this
	 * instance's action. divideMessage splits the body into parts, and the same parts are sent to
	 * every number in selectedPhones, so one batch can produce several result broadcasts.
	 */
	void sendInviteSms(String messageBody) {
		SmsManager smsManager = SmsManager.getDefault();  
		Intent sentIntent = new Intent(sentAction);
		sentIntent.setPackage(getActivity().getPackageName());
		PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, sentIntent, 0);
		ArrayList<PendingIntent> sentPendingIntentList = new ArrayList<PendingIntent>();
        sentPendingIntentList.add(sentPI);
        
        Intent deliveredIntent = new Intent(deliveredAction);
        deliveredIntent.setPackage(getActivity().getPackageName());
        PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, deliveredIntent, 0);
        ArrayList<PendingIntent> deliveredPendingIntentList = new ArrayList<PendingIntent>();
        deliveredPendingIntentList.add(deliveredPI);
        
        ArrayList<String> dataList = smsManager.divideMessage(messageBody);
        for(int i=0; i< selectedPhones.size(); i++ ){
            smsManager.sendMultipartTextMessage(selectedPhones.get(i), null, dataList, sentPendingIntentList, deliveredPendingIntentList);
        }
	}

	
	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // A result broadcast comes for each number, and each part of it. The first one of a
		    // confirmed batch runs the upload and the record save for every number in selectedPhones.
		    switch(getResultCode()) {
            case Activity.RESULT_OK:
                if (sendPending) {
                    sendPending = false;
                    uploadInvites();
                    
                    saveSentSmsRecords(); // 保存发送的短信到系统短信记录
                }
                
                Toast.makeText(context, "邀请短信发送成功", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getActivity(), "邀请短信发送失败", Toast.LENGTH_LONG).show();
                break;
		    }
		}
	};
	
	/**
	 * Fires when the network reports delivery and only shows a toast; it carries no per-number
	 * information.
	 */
	BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	        Toast.makeText(arg0, "收信人已经成功接收", Toast.LENGTH_SHORT).show();
	    }
	};
	
	/**
	 * selectedPhones is copied before the thread starts, so a later invite click that clears and
	 * refills the list cannot change what this thread uploads. Each number gets its own request; a
	 * failure is printed and the loop moves on to the next number.
	 */
	final void uploadInvites(){
		try{
			if (selectedPhones.size() > 0) {
				final List<String> uploadPhones = new ArrayList<String>(selectedPhones);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						for(String phone: uploadPhones ){
							try {
								UserApi api = new UserApi();
								SMSInvite invitation = new SMSInvite();
								invitation.setUsername(App.getCurrentUser().getUsername());
								invitation.setInvitePhone(phone);
								invitation.setLineId(lineId);
								invitation.setType(1);
								api.addSMSInvite(App.getCurrentUser().getUsername(), invitation);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				});
				
				thread.start();
			}
			
			
		}
		catch(Exception e){
			MyLog.logException(this, e);
		}

	}
	
	/**
	 * Inserts one row per recipient into the system SMS provider, with type 2 (the provider's
	 * sent-message type), read 0 and the current time. It runs on the main thread inside the
	 * receiver callback, and the first failing insert is logged and skips the remaining rows.
	 */
	final void saveSentSmsRecords(){
		try{
			for(String phone: selectedPhones ){

				ContentValues values = new ContentValues();
				values.put("date", System.currentTimeMillis());
				values.put("read", 0);
				values.put("type", 2);
				values.put("address", phone); // 手机号
				values.put("body", inviteMessage); // 短信内容
				getActivity().getContentResolver().insert(Uri.parse("content://sms"), values);
			}
		}
		catch(Exception e){
			MyLog.logException(this, e);
		}
	
	}
	
	class ScrollState implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			  // Photos are turned off while the finger drags the list. On idle they are turned
			  // back on, and invalidateViews redraws the visible rows so their photos load. Fling
			  // changes neither setting.
			  if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {  
				// 设置不载入缩略图
				  adapter.setShowPhoto(false);
			  }
			  if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  
				// 载入缩略图
				  adapter.setShowPhoto(true);
				  contacterListView.invalidateViews();
			  }
		}
		
	}
}

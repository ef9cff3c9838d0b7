/*
 * Runs a one-to-one chat screen. It resolves the peer and session key from the launching intent,
 * lists that session's messages from the local database, and sends new ones while a background
 * thread updates their state. A polling thread started in onCreate fetches newer messages from the
 * server, stores them and reloads the list on the UI thread until onDestroy sets stopped. The call
 * button asks the server which call path to use. Whenever local messages change, it sets
 * FriendMsgFragMent.needsReload.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserMessage;
import com.briverel.hessian.MessageApi;
import com.briverel.hessian.UserApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.adapter.ChatMsgViewAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.DES;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FriendChatActivity extends BaseActivity implements View.OnClickListener {
  
  /**
   * Backing list of chatAdapter; each loadMessages call replaces it, and sendMessage appends to
   * it.
   */
  private List<UserMessage> messages = new ArrayList<UserMessage>();
  private EditText        inputEdit;
  private Button            sendButton;
  private ImageButton       backButton;
  private ImageView       callButton;

  private ListView        messageList;
  private TextView titleView;
  
  ChatMsgViewAdapter chatAdapter;
  private String sessionKey ="";
  /**
   * Starts as a stub built from intent extras and may later be replaced by stored or fetched info,
   * including from a background callback.
   */
  UserInfo peerInfo = null;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.friend_chat_activity);
    // Order matters: loadMessages reads peerInfo and sessionKey set by loadSessionInfo, and it
    // needs the views found by bindViews.
    loadSessionInfo();
    bindViews();
    loadMessages();
    startPolling();
  }

  public void loadSessionInfo(){
	  sessionKey = getIntent().getStringExtra("session_key");
	  String toUsername;
	  // A non-empty session_key extra serves as both the session key and the peer's username.
	  // Otherwise the key is derived from the current user and the to_username extra, so one of
	  // the two extras must be present.
	  if (sessionKey != null && sessionKey.length() > 0) {
		toUsername = sessionKey;
	  }
	  else {
		  toUsername = getIntent().getStringExtra("to_username");
		  sessionKey = UserMessage.getSessionKey(App.getCurrentUser().getUsername(), toUsername);
	  }
	
	  peerInfo = new UserInfo();
	  peerInfo.setUsername(toUsername);
	  
	  String nickname = getIntent().getStringExtra("to_nickname");
	  if (nickname == null || nickname.length() == 0) {
		// An 11-character username falls back to a prefix plus its last four characters, so
		// 12345678901 gives 拼客8901; a username of any other length is shown as is.
		if (toUsername.length() == 11) {
			nickname = "拼客" + toUsername.substring(7);
		}
		else {
			nickname = toUsername;
		}
	  }
	  peerInfo.setNickname(nickname);
	  // A non-null return is used at once. The listener may later replace peerInfo and, if
	  // chatAdapter already exists, refresh the list on the UI thread; the null check covers a
	  // callback that arrives before loadMessages creates the adapter.
	  UserInfo storedInfo = UserInfo.getInfoFromDBorServer(toUsername, true, new UserInfo.OnGetInfoListener(){

		@Override
		public void onResult(UserInfo userInfo) {
			if (userInfo != null) {
				peerInfo = userInfo;
				if (chatAdapter != null) {
					chatAdapter.setPeerInfo(userInfo);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatAdapter.notifyDataSetChanged();
						}
					});	
				}
			}			
		}
	  });
	  if (storedInfo != null) {
		  peerInfo = storedInfo;
	  }
  }
 
  public void bindViews() {
	titleView = (TextView) findViewById(R.id.common_header_tv_title);
	messageList = (ListView) findViewById(R.id.listview);
	sendButton = (Button) findViewById(R.id.btn_send);
	sendButton.setOnClickListener(this);
	backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
	callButton= (ImageView)findViewById(R.id.chat_call);

	backButton.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	});
	
	//呼叫按钮
	callButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) { 
			
			progressDialog = ProgressDialogStyle.create(FriendChatActivity.this);
    		progressDialog.setMessage("发起呼叫请求...");
    		// Held in a final local so the worker still dismisses this dialog after onResume
    		// clears the field.
    		final ProgressDialogStyle callDialog = progressDialog;

			new Thread(new Runnable() {
                 
				@Override
				public void run() {
	                   final RequestResult result = new UserApi().getCallServer();
					
	                   runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(result.isCorrect()){
								
					      		  String status = "" + result.getObj("status");
					      		  // The status arrives encrypted. A value of 1 opens the CallBack
					      		  // screen with the peer's details, 0 calls through CommonUtils,
					      		  // and any other value only dismisses the dialog.
					      		  status = DES.decrypt(status);
					      		  if(status.equals("1")){
					      			  Intent intent = new Intent(FriendChatActivity.this,CallBack.class);
					      			  intent.putExtra("toUserName", peerInfo.getUsername());
							  		  intent.putExtra("toUserSex",peerInfo.getSex());
							  		  intent.putExtra("toNickName", peerInfo.getNickname());
							  		  startActivity(intent);
					      		  }else if(status.equals("0")){
					      			  CommonUtils.callViaProxy(FriendChatActivity.this,peerInfo.getUsername(), callDialog);
					      		  }
					      		  callDialog.dismiss();
							}
							else{
								Toast.makeText(FriendChatActivity.this,"请求失败",Toast.LENGTH_SHORT).show();
							    callDialog.dismiss();
							}
							
						}
					});
					
				}
			}).start();
			progressDialog.show();
		}
	});

	inputEdit = (EditText) findViewById(R.id.et_sendmessage);
	
  }
  public void loadMessages() {
	    titleView.setText(peerInfo.getNickname());
	    
	    DBAdapter adapter = new DBAdapter(getApplicationContext());
	    adapter.open();

	    // Each call rebuilds the list and a new adapter from the database alone.
	    this.messages = adapter.getMessagesBySessionKey(sessionKey);
	    int unreadCount = adapter.markSessionRead(sessionKey);
	    adapter.close();
	    // markSessionRead returns how many messages it marked, and only a non-zero count flags the
	    // message list for reload.
	    if (unreadCount > 0) {
	    	FriendMsgFragMent.needsReload = true;
	    }
		chatAdapter = new ChatMsgViewAdapter(this, messages);
		chatAdapter.setPeerInfo(peerInfo);
	    messageList.setAdapter(chatAdapter);
	    //移到最下面
	    messageList.setSelection(messageList.getAdapter().getCount() - 1);
  }
  /**
   * volatile because onDestroy writes it on the UI thread while the polling thread and its workers
   * read it.
   */
  volatile boolean stopped = false;
  long pollIntervalMs = 5000;
  
  private void startPolling() {
	  stopped = false;
	  new Thread(new Runnable(){
		  public void run() {
			  // The loop checks stopped after each sleep, so it ends at most one interval after
			  // onDestroy without polling again. The interval is 5 s while resumed and 20 s after onPause or onStop.
			  while(!stopped) {
				  try {
					Thread.sleep(pollIntervalMs);

					if (!stopped) {
						// pollMessages does its network and database work on a new thread, so this
						// loop only paces the polls.
						pollMessages();
					}
					  
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
		  }
	  }).start();
  }
  @Override
  protected void onResume() {
	// Restores the fast poll rate and closes a call dialog that is still open on return, for
	// example from the CallBack screen.
	pollIntervalMs = 5000;
	try {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}		
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	
	super.onResume();
  }
  @Override
protected void onStop() {
	pollIntervalMs = 20000;
	super.onStop();
}
  @Override
protected void onDestroy() {
	  stopped = true;
	super.onDestroy();
}
  @Override
protected void onPause() {
	pollIntervalMs = 20000;
	super.onPause();
}
  final void pollMessages(){
	  new Thread(new Runnable(){

		@Override
		public void run() {
			MessageApi messageApi = new MessageApi();
			DBAdapter adapter = new DBAdapter(FriendChatActivity.this);
		    adapter.open();
			long lastTime = adapter.getLastMessageTime();
			adapter.close();
			
			// Requests by username only, for messages newer than the time getLastMessageTime
			// reports; loadMessages then shows just this session's share.
			RequestResult result = messageApi.getMessage(App.getCurrentUser().getUsername(), lastTime);
			if (result.isCorrect()) {
				List messages = (List) result.getObj("messages");
				if (messages != null && messages.size()>0) {
					DBAdapter adapter2 = new DBAdapter(FriendChatActivity.this);
				    adapter2.open();
					// Tells insertNewMessages whether the local store had no messages yet.
					adapter2.insertNewMessages(messages, lastTime == 0);
					adapter2.close();
					FriendMsgFragMent.needsReload = true;
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if (!stopped) {
								loadMessages();
							}
						}
						
					});
				}
			}
		}
		  
	  }).start();
  }
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_send:
      trySend();
      break;
    case R.id.common_header_btn_back:
    	finish();
    default:
    	break;
    }
  }
  
  private void trySend(){
	  if (inputEdit.getText().toString().length() > 0) {
		  // A peer whose mark equals this fixed value gets a confirm dialog that offers SMS;
		  // cancelling keeps the typed text. Empty input does nothing.
		  if(peerInfo!=null&&peerInfo.getMark()!=null&&peerInfo.getMark().equals("sc666666")){
			  MsgDialog.showConfirmDialog(FriendChatActivity.this, "提示", "用户当前无法接收消息，是否使用系统短信发送？" , new DialogInterface.OnClickListener(){
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendMessage(true);//系统短信
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		 }else{
			 sendMessage(false);
		 }
	  }
  }
  /**
   * 发送信息
   * @param sendSms  true 表示用短信发送
   */
  final void sendMessage(final boolean sendSms) {
	  
	final String content = inputEdit.getText().toString();
	
	final UserMessage message = new UserMessage();
	message.setContent(content);
	message.setToUsername(peerInfo.getUsername());
	message.setUsername(App.getCurrentUser().getUsername());
	message.setTime(new Date().getTime());
	// State is 1 before the request. On success it becomes 2, takes the server's send_time and is
	// saved locally; on failure it becomes 3 and is not saved.
	message.setSendState(1);

	// Added to the adapter's list at once, so the message shows before the server replies. The
	// worker mutates this same object and then notifies the adapter on the UI thread.
	messages.add(message);
	chatAdapter.notifyDataSetChanged();
	inputEdit.setText("");
	messageList.setSelection(messageList.getCount() - 1);  
	
	new Thread(new Runnable(){

		@Override
		public void run() {
            RequestResult result = new MessageApi().send(message.getUsername(), message.getToUsername(), message.getContent());
            if (result.isCorrect()) {
            	message.setSendState(2);
            	message.setTime(result.getLong("send_time"));
            	DBAdapter adapter = new DBAdapter(FriendChatActivity.this);
            	adapter.open();
            	adapter.saveMessage(message);
            	adapter.close();
            	FriendMsgFragMent.needsReload = true;
            }
            else {
            	message.setSendState(3);
            }
            //发送短信到用户手机上
            if(sendSms){
            	String phone="";
            	result =  new MessageApi().getPhone(peerInfo.getUsername());
                if (result.isCorrect()) {
                	phone = result.getString("phone");
                }
                if(phone.length()>0){
                	// The SMS text gets an appended suffix, while the copy recorded by saveSentSms
                	// keeps the plain content.
                	String contentNew = message.getContent()+"。畅行: www.ridehub.example/apk";
                	CommonUtils.sendSms(phone, contentNew, FriendChatActivity.this);
                	
                	CommonUtils.saveSentSms(FriendChatActivity.this, phone, message.getContent());
                }
            }	
            	
            FriendChatActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					chatAdapter.notifyDataSetChanged();  
				}
            	
            });
		}
		
	}).start();	
  }
  /**
   * Builds year-month-day hour:minute with no zero padding, so 9:05 becomes 9:5.
   */
  private String formatNow() {
    Calendar cal = Calendar.getInstance();
     
    String year = String.valueOf(cal.get(Calendar.YEAR));
    String month = String.valueOf(cal.get(Calendar.MONTH));
    String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH) + 1);
    
    String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
    String minute = String.valueOf(cal.get(Calendar.MINUTE));
  
    
    String result = year + "-" + month + "-" + day + " " + hour + ":" + minute;  
    
    return new StringBuffer().append(result).toString();
  }
  /**
   * The call button creates and shows this dialog, and onResume dismisses and clears it.
   */
  ProgressDialogStyle progressDialog;
  
}

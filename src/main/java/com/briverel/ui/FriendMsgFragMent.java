/*
 * Shows conversations from the local database with a built-in assistant row at the top, then
 * fetches newer messages from the server in the background, stores them and rebuilds the list.
 * Typing in the search box swaps the list for local search results and turns off automatic reloads
 * until the box is empty again. The field messages always backs the current adapter, and item
 * clicks use it to find the session to open.
 */
package com.briverel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Notify;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserMessage;
import com.briverel.hessian.MessageApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.adapter.FriendMsgAdapter;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;

import java.util.Date;
import java.util.List;

public class FriendMsgFragMent extends Fragment {
	
	private EditText searchEdit;
	ListView listView;
	List<UserMessage> messages;
	
	/**
	 * True only while messages begins with the built-in assistant row, so a click on row 0 opens
	 * NotifyAssistActivity instead of a chat.
	 */
	boolean assistVisible = true;
	/**
	 * False while a search is shown, so onResume does not replace search results with the full
	 * list.
	 */
	boolean autoRefresh = true;

	/**
	 * Static, so it can be set without an instance; onResume consumes it only when autoRefresh is
	 * on.
	 */
	public static boolean needsReload = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (needsReload && autoRefresh) {
			reloadMessages();
			needsReload = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View msgView = inflater.inflate(R.layout.friend_msg_activity, container, false);
		
		initViews(msgView);
		setListeners();
		
		// The local list is built first so the page is filled before the remote fetch finishes.
		reloadMessages();
		loadRemoteMessages();
		
		return msgView;
	}

	private void initViews(View msgView) {
		listView = (ListView) msgView.findViewById(R.id.friend_msg_listview);
		searchEdit = (EditText) msgView.findViewById(R.id.ground_search);
	}

	private void setListeners() {

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if ( id == 0 && assistVisible) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), NotifyAssistActivity.class);
					
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(getActivity(), FriendChatActivity.class);
					// The row id is used as an index into messages, which, after reloadMessages,
					// includes the assistant row at index 0.
					intent.putExtra("session_key", messages.get((int) id).getSessionKey());
					getActivity().startActivity(intent);
				}
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// A non-empty query shows search results; clearing the box rebuilds the full list
				// and turns automatic reloads back on.
				if (editable.toString().length() > 0) {
					searchMessages(editable.toString());
					autoRefresh = false;
				} else {
					reloadMessages();
					autoRefresh = true;
				}
			}
		});
	}
	
	private void searchMessages(final String keyword) {
		// Search results have no assistant row, so row 0 must open a chat.
		assistVisible = false;
		DBAdapter dbAdapter = new DBAdapter(getActivity());
		dbAdapter.open();
		messages = dbAdapter.searchMessages(keyword);
		dbAdapter.close();
		
		FriendMsgAdapter msgAdapter = new FriendMsgAdapter(getActivity(), messages);
		listView.setAdapter(msgAdapter);
	}
	
	private void loadRemoteMessages() {
		// Taken here, on the UI thread: once the user leaves, getActivity() is null on the worker.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				MessageApi messageApi = new MessageApi();
				
				DBAdapter dbAdapter = new DBAdapter(activity);
				dbAdapter.open();
				// Passed to getMessage along with the username; a value of 0 also makes the insert
				// flag below true.
				long lastMessageTime = dbAdapter.getLastMessageTime();
				dbAdapter.close();
				
				RequestResult apiResponse = messageApi.getMessage(App.getUser().getUsername(), lastMessageTime);
				if (apiResponse.isCorrect()) {
					List<UserMessage> remoteMessages = (List<UserMessage>) apiResponse.getObj("messages");
					if (remoteMessages != null && remoteMessages.size() > 0) {
						
						DBAdapter dbAdapter2 = new DBAdapter(activity);
						dbAdapter2.open();
						dbAdapter2.insertNewMessages(remoteMessages,
								lastMessageTime == 0);
						dbAdapter2.close();
						
						// Posted to the UI thread because reloadMessages replaces the list
						// adapter; a page that was left by then is not reloaded.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (isAdded())
									reloadMessages();
							}
						});
					}
				}
			}
		}).start();
	}
	
	public void reloadMessages() {
		DBAdapter dbAdapter = new DBAdapter(getActivity());
		dbAdapter.open();
		messages = dbAdapter.getConversations();
		Notify latestNotify = dbAdapter.getLatestNotify();
		dbAdapter.close();
		
		// The assistant row is built fresh on every reload and is not stored in the database.
		UserMessage assistMessage = new UserMessage();
		assistMessage.setUsername("assist");
		assistMessage.setToUsername(App.getUser().getUsername());

		UserInfo assistUserInfo = new UserInfo();
		assistUserInfo.setNickname("多多小秘书");
		assistUserInfo.setUsername("assist");
		assistMessage.setUserInfo(assistUserInfo);
		
		// Without a notification, the assistant row has no content and no time set.
		if (latestNotify != null) {
			assistMessage.setContent(latestNotify.getContent());
			Date beginDate = CommonUtils.parseDateTime(latestNotify.getBeginDate());
			assistMessage.setTime(beginDate.getTime());
		}
		
		// Inserted at index 0 so that row position 0 and messages index 0 both refer to the
		// assistant row.
		messages.add(0, assistMessage);
		assistVisible = true;
		
		FriendMsgAdapter msgAdapter = new FriendMsgAdapter(getActivity(), messages);
		listView.setAdapter(msgAdapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

}

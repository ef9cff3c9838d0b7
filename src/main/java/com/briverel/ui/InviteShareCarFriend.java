/*
 * Fragment that lets the user pick friends from the local contact table and invite them to the
 * line set by setLineId. The list is filled from the database first. A background sync then
 * fetches contacts from the server and reloads the list when it succeeds. The selection lives in
 * selectedFriends, which the adapter edits in place. The invite button sends a copy of it through
 * UserApi.addInviteNotify and clears the selection on success.
 */
package com.briverel.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.InviteShareCarFriendAdapter;
import com.briverel.utils.DBAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 邀请拼友拼车：从好友里勾选，服务器给他们发这条线路的邀请通知（addInviteNotify）。
 */
public class InviteShareCarFriend extends Fragment {

	String lineId;
	ListView listView;
	CheckBox selectAllCheckBox;
	Button inviteButton;
	List<Contact> contacts;
	/** 选中好友的用户名，适配器直接改这张表 */
	List<String> selectedFriends = new ArrayList<String>();
	InviteShareCarFriendAdapter adapter;

	/**
	 * lineId is read only when an InviteTask runs, so a value set after the view is created still
	 * takes effect.
	 */
	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_sharecar_friend, container, false);
		listView = (ListView) view.findViewById(R.id.contacter_invite_listview);
		selectAllCheckBox = (CheckBox) view.findViewById(R.id.invite_contacer_select_all_cb);
		inviteButton = (Button) view.findViewById(R.id.invite_contacer_btn_invite);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				adapter.toggleSelection(position);
			}
		});
		selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					adapter.selectAll();
				} else {
					adapter.clearSelection();
				}
				adapter.notifyDataSetChanged();
			}
		});
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedFriends.size() == 0) {
					Toast.makeText(getActivity(), "你没有选中想邀请的拼友", Toast.LENGTH_SHORT).show();
					return;
				}
				new InviteTask().execute();
			}
		});

		loadFriends();
		new SyncTask().execute();
		return view;
	}

	final void loadFriends() {
		DBAdapter dbAdapter = new DBAdapter(getActivity());
		dbAdapter.open();
		contacts = dbAdapter.getAllContacts();
		dbAdapter.close();
		// Each reload passes the same selectedFriends list to a new adapter instead of creating a
		// new list.
		adapter = new InviteShareCarFriendAdapter(getActivity(), contacts, selectedFriends, listView);
		listView.setAdapter(adapter);
	}

	/** 先把服务器上新加的好友取到本地库 */
	class SyncTask extends AsyncTask<Void, Void, RequestResult> {
		/**
		 * The application context is captured when the task is built on the UI thread, so the
		 * background sync never reaches into the fragment.
		 */
		Context context = getActivity().getApplicationContext();

		@Override
		protected RequestResult doInBackground(Void... params) {
			return FriendContacterFragMent.syncContacts(context);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			// A null activity means the fragment was detached while the request ran, so no UI is
			// touched.
			if (getActivity() == null) {
				return;
			}
			if (result.isCorrect()) {
				loadFriends();
			} else {
				Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	class InviteTask extends AsyncTask<Void, Void, RequestResult> {
		/**
		 * The list is copied when the task is built, so ticks made or the select-all box changed
		 * during the request cannot alter what is sent.
		 */
		List<String> friends = new ArrayList<String>(selectedFriends);

		@Override
		protected void onPreExecute() {
			// The button is disabled while the request runs, so one tap sends one batch; it is
			// enabled again in onPostExecute.
			inviteButton.setEnabled(false);
		}

		@Override
		protected RequestResult doInBackground(Void... params) {
			return new UserApi().addInviteNotify(App.getUser().getUsername(), lineId, friends);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			if (getActivity() == null) {
				return;
			}
			inviteButton.setEnabled(true);
			if (result.isCorrect()) {
				// Unchecking select-all fires its listener, which also clears the selection; the
				// explicit clear below covers the case where the box was already unchecked and no
				// listener runs.
				selectAllCheckBox.setChecked(false);
				adapter.clearSelection();
				adapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "邀请已发送", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Lists friends from the local database, filtered by the search box text on each edit. Every
 * onCreateView first shows the local list, then runs SyncTask, which fetches contacts added after
 * the newest local one, stores them and reloads. syncContacts is static and needs only a Context,
 * not the fragment. Other code sets needRefresh to force a reload on the next resume.
 */
package com.briverel.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Contact;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.MessageApi;
import com.briverel.ui.adapter.FriendContacterAdapter;
import com.briverel.utils.DBAdapter;

import java.util.List;

/**
 * 好友列表：显示本地库里的好友，可按昵称搜索；每次创建视图时从服务器取新加的好友存入本地库。
 * 点好友进入其资料页。
 */
public class FriendContacterFragMent extends Fragment {

	/** 别处增删了好友，下次 onResume 时重新读本地库 */
	public static boolean needRefresh = false;

	private EditText searchEdit;
	ListView listView;
	/**
	 * The list last loaded, so a clicked position maps straight to its contact while the adapter
	 * shows this same list.
	 */
	List<Contact> contacts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.friend_contacter_activity, container, false);
		listView = (ListView) view.findViewById(R.id.friend_contacter_listview);
		searchEdit = (EditText) view.findViewById(R.id.ground_search);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), UserInfoActivity.class);
				// The friend's username is what UserInfoActivity receives.
				intent.putExtra("username", contacts.get(position).getFriend());
				startActivity(intent);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change requeries the database on the UI thread.
				loadContacts();
			}
		});

		// The local list shows at once; the server sync follows and reloads when it succeeds.
		loadContacts();
		new SyncTask().execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so one change causes one reload.
		if (needRefresh) {
			needRefresh = false;
			loadContacts();
		}
	}

	final void loadContacts() {
		String keyword = searchEdit.getText().toString();
		DBAdapter dbAdapter = new DBAdapter(getActivity());
		dbAdapter.open();
		// An empty box lists all contacts; any text searches instead.
		contacts = keyword.length() > 0 ? dbAdapter.searchContacts(keyword) : dbAdapter.getAllContacts();
		dbAdapter.close();
		// A new adapter is set on each load rather than updating the old one.
		listView.setAdapter(new FriendContacterAdapter(getActivity(), contacts));
	}

	/**
	 * 从服务器取本地最新一条之后加的好友（getContact 读 "contacts"）存入本地库。在后台线程调用。
	 */
	static RequestResult syncContacts(Context context) {
		DBAdapter dbAdapter = new DBAdapter(context);
		dbAdapter.open();
		// The newest local add date bounds the request, so only later contacts come back.
		long lastTime = dbAdapter.getLastContactAddDate();
		// The database is closed during the network call and reopened only when there is something
		// to save.
		dbAdapter.close();

		RequestResult result = new MessageApi().getContact(App.getUser().getUsername(), lastTime);
		// Nothing is saved on an error or when "contacts" is absent; the result is returned either
		// way.
		if (result.isCorrect() && result.getObj("contacts") != null) {
			dbAdapter.open();
			dbAdapter.saveContacts((List<Contact>) result.getObj("contacts"));
			dbAdapter.close();
		}
		return result;
	}

	class SyncTask extends AsyncTask<Void, Void, RequestResult> {
		/**
		 * Taken when the task is built on the UI thread; the application context outlives the
		 * fragment's activity.
		 */
		Context context = getActivity().getApplicationContext();

		@Override
		protected RequestResult doInBackground(Void... params) {
			return syncContacts(context);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			// 视图已经不在时不再更新
			if (getActivity() == null) {
				return;
			}
			// A successful sync reloads using whatever keyword is in the box now.
			if (result.isCorrect()) {
				loadContacts();
			} else {
				Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

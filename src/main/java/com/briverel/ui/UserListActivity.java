/*
 * Shows the users from a friend search and opens a user's profile on tap. The list is handed over
 * through App's global data under "friend_search_users", read once in onCreate and then removed. A
 * tap passes that user's username to UserInfoActivity.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.NearUser;
import com.briverel.ui.adapter.UserListAdapter;

import java.util.List;

public class UserListActivity extends BaseActivity {
	private ListView listView;
	private ImageButton backButton;

	List<NearUser> users = null;
	UserListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_list_activity);

		initViews();
		bindListeners();
		loadUsers();
	}
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		listView = (ListView) findViewById(R.id.listview);
	}

	private void loadUsers(){
		users = (List<NearUser>) App.getGlobalData().get("friend_search_users");
		// Removing the entry makes the handoff one-time; a recreated activity finds no list.
		App.getGlobalData().remove("friend_search_users");
		adapter = new UserListAdapter(this, users);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Indexes users by the row id, so the adapter's item ids must equal list
                // positions.
                NearUser user = users.get((int) id);
                Intent intent = new Intent();
                intent.putExtra("username", user.getUsername());
                intent.setClass(UserListActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });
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
	public void onBackPressed() {
		super.onBackPressed();
	};
}

/*
 * Lists the current user's feedback entries. onCreate sets up the view and the back button, then
 * starts a background task. The task shows a progress dialog and fetches the feedback from the
 * user API off the UI thread. Back on the UI thread, it binds the list to an adapter or shows the
 * server's message.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.MyFeedBackAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;

public class MyFeedBackActivity extends BaseActivity {

	private ImageButton backButton;
	private ListView feedbackListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_feed_back);
		this.initViews();
		// The empty String array becomes the task's whole params array, so the String[] cast in
		// doInBackground succeeds; its contents are never read.
		new getlistViewDate().execute(new String[0]);
	}

	private void initViews() {
		feedbackListView = (ListView) findViewById(R.id.my_feedback_listview);
		backButton = (ImageButton) findViewById(R.id.my_feed_back_back);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
	}

	class getlistViewDate extends AsyncTask {

		/**
		 * Replaced in onPreExecute before any use, so this first instance is never shown.
		 */
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(MyFeedBackActivity.this);

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogStyle.create(MyFeedBackActivity.this);
			progressDialog.setMessage("正在获取数据...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return this.fetchFeedbacks((String[]) params);
		}

		protected RequestResult fetchFeedbacks(String... user) {
			UserApi userApi = new UserApi();
			// The argument is ignored; the username always comes from the current user.
			RequestResult result = userApi.getMyFeedbacks(App.getCurrentUser().getUsername());
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			showFeedbacks((RequestResult) result);
		}

		protected void showFeedbacks(RequestResult result) {
			// Both branches dismiss the dialog; a failed result shows the server's message as a
			// toast instead of a list.
			if (result.isCorrect()) {
				List myFeedback = (List) result.getObj("my_feedback");
				MyFeedBackAdapter adapter = new MyFeedBackAdapter(MyFeedBackActivity.this,myFeedback);
				feedbackListView.setAdapter(adapter);
				progressDialog.dismiss();
			} else {
				Toast.makeText(MyFeedBackActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}
}

/*
 * Lists the current user's gift events and opens GiftEventDetailActivity for a tapped row. An
 * AsyncTask shows a progress dialog and fetches the events through the business API off the UI
 * thread. On the UI thread it then stores them in giftEvents and binds them to the list. The item
 * click listener reads that same field, so rows can be tapped only after a successful load has set
 * it and shown the list.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.GiftEvent;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.BusinessApi;
import com.briverel.ui.adapter.MyGiftAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;

public class MyGiftEventActivity extends BaseActivity {

	// Controls
	private ImageButton backButton;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_gift_activity);
		initViews();
		bindListeners();
		// Started after listeners are bound; the empty String array passes the String[] cast in
		// doInBackground.
		new GetData().execute(new String[0]);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.btn_back);
		listView = (ListView) findViewById(R.id.listview);

	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes giftEvents directly, because the adapter was built on
				// this same list.
				GiftEvent event = giftEvents.get(position);
				Intent intent = new Intent(MyGiftEventActivity.this, GiftEventDetailActivity.class);
				// The whole GiftEvent object travels in the intent under the "event" key.
				intent.putExtra("event", event);
				startActivity(intent);
			}

		});
	}

	/**
	 * Written by the task on the UI thread and read by the item click listener.
	 */
	List<GiftEvent> giftEvents;

	class GetData extends AsyncTask {

		ProgressDialogStyle progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogStyle.create(MyGiftEventActivity.this);
			progressDialog.setMessage("正在获取数据...");
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return this.fetchGiftEvents((String[]) params);
		}

		protected RequestResult fetchGiftEvents(String... params) {
			BusinessApi ba = new BusinessApi();
			final RequestResult result = ba.getMyGiftEvents(App.getCurrentUser().getUsername());
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void showGiftEvents(RequestResult result) {
			if (result.isCorrect()) {
				giftEvents = (List<GiftEvent>) result.getObj("events");
				// A null or empty list hides the list view instead of binding an adapter.
				if ((giftEvents != null) && (giftEvents.size() > 0)) {
					listView.setVisibility(View.VISIBLE);
					MyGiftAdapter myGiftAdapter = new MyGiftAdapter(MyGiftEventActivity.this, giftEvents);
					listView.setAdapter(myGiftAdapter);
				} else {
					// 没获取到活动信息,可以提示相关信息，或者不做任何处理
					listView.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(MyGiftEventActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			// Dismissed after either outcome, including a failed result that showed a toast.
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Object result) {
			this.showGiftEvents((RequestResult) result);
		}

	}

}

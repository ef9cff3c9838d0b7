/*
 * Loads the ratings for the username in the starting intent and lists them with
 * EvaluateListOneselfAdapter. The flow matches EvaluateActivity: a SearchTask runs only when the
 * username extra is set, picks a RatingApi call from the current user's role and the moreActiviy
 * extra, and shows either the list or the empty hint. Compared with EvaluateActivity, the title
 * texts for role 2 and other roles are swapped, while the query choice stays the same.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Evaluate;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.RatingApi;
import com.briverel.ui.adapter.EvaluateListOneselfAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;
import java.util.Map;

public class EvaluateOneselfActivity extends BaseActivity {
	private ImageButton backButton;
	private ListView listView;
	private TextView nullTitle;
	private Button titleButton;
	private Map<String, Object> query;
	private String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate_activity);
		username = getIntent().getStringExtra("username");
		initViews();
		bindListeners();
		loadEvaluates();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	private void loadEvaluates() {
		// When the username extra is missing no task starts, and the screen shows neither a dialog
		// nor the empty hint.
		if (username != null) {
			new SearchTask().execute(query);
		}
	}

	public void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		nullTitle=(TextView) findViewById(R.id.tv_empty_hint);
		titleButton = (Button) findViewById(R.id.btn_title);
		// Role 2 gets one title text and every other role the other, which is the reverse of
		// EvaluateActivity's mapping.
		if (App.getUser().getRole() == 2) {
			titleButton.setText("乘客评价");
		} else {
			titleButton.setText("车主评价");
		}
	}

	public void bindListeners() {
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
			}
		});
	}

	private void showEvaluates(List<Evaluate> entries) {
		EvaluateListOneselfAdapter adapter = new EvaluateListOneselfAdapter(this, entries);
		listView.setAdapter(adapter);
	}

	class SearchTask extends
			AsyncTask<Map<String, Object>, Integer, RequestResult> {
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(
				EvaluateOneselfActivity.this);

		@Override
		protected RequestResult doInBackground(Map<String, Object>... params) {
			return queryRating(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			// Replaces the dialog created in the field initializer, so the dialog shown here is
			// the one that handleResult dismisses.
			progressDialog = ProgressDialogStyle.create(EvaluateOneselfActivity.this);
			progressDialog.setMessage("正在获取评论...");
			progressDialog.show();
		}

		protected RequestResult queryRating(Map<String, Object>... params) {
			RatingApi api = new RatingApi();
			// With the moreActiviy extra, role 2 queries getCarRating and other roles
			// getPsgEvaluate. Without it the two calls are swapped. The second argument is 0 in
			// all four calls.
			if (getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("moreActiviy")) {
			return App.getUser().getRole() == 2 ? api.getCarRating(username, 0)
					: api.getPsgEvaluate(username, 0);
			} else {
				return App.getUser().getRole() == 2 ? api.getPsgEvaluate(username, 0)
						: api.getCarRating(username, 0);
			}
		}

		@SuppressWarnings("unchecked")
		protected void handleResult(RequestResult result) {
			// A null result throws inside this block.
			// The catch then dismisses the dialog and shows the network toast.
			try {
				if (result.isCorrect()) {
					List<Evaluate> entries = null;
					if (result.containsKey("evaluate_info")) {
						entries = (List<Evaluate>) result
                                .getObj("evaluate_info"
								);
					}
					// An empty or missing list leads to the same state as a rejected result: the
					// list is hidden and the empty hint shown.
					if (entries != null && entries.size() > 0) {
						showEvaluates(entries);
					} else {
						listView.setVisibility(View.GONE);
						nullTitle.setVisibility(View.VISIBLE);
					}
				} else {
					listView.setVisibility(View.GONE);
					nullTitle.setVisibility(View.VISIBLE);
				}
				progressDialog.dismiss();
			} catch (Exception ex) {
				progressDialog.dismiss();
				Toast.makeText(EvaluateOneselfActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}

/*
 * Loads and lists the ratings for the user named in the starting intent. loadEvaluates starts a
 * SearchTask only when a username extra is present. The task shows a progress dialog and calls one
 * of two RatingApi queries, chosen by the current user's role and the moreActiviy extra. It then
 * passes the result to handleResult, which fills the list through EvaluateListAdapter or shows the
 * empty hint.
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
import com.briverel.ui.adapter.EvaluateListAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;
import java.util.Map;

public class EvaluateActivity extends BaseActivity {
	private ImageButton backButton;
	private ListView listView;
	private TextView emptyHint;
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
		// Without a username no task runs, so no dialog, list or empty hint is shown.
		if (username != null) {
			new SearchTask().execute(query);
		}
	}


	public void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		emptyHint = (TextView) findViewById(R.id.tv_empty_hint);
		titleButton = (Button) findViewById(R.id.btn_title);
		// Role 2 gets one title text and every other role the other. EvaluateOneselfActivity uses
		// the same two texts the other way round.
		if (App.getUser().getRole() == 2) {
			titleButton.setText("车主评价");
		} else {
			titleButton.setText("乘客评价");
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
		EvaluateListAdapter adapter = new EvaluateListAdapter(this, entries);
		listView.setAdapter(adapter);
	}


	class SearchTask extends
			AsyncTask<Map<String, Object>, Integer, RequestResult> {
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(
				EvaluateActivity.this);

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
			// Replaces the dialog built in the field initializer with one from
			// ProgressDialogStyle.create. Only this replacement is shown and later dismissed.
			progressDialog = ProgressDialogStyle.create(EvaluateActivity.this);
			progressDialog.setMessage("正在获取评论...");
			progressDialog.show();
		}

		protected RequestResult queryRating(Map<String, Object>... params) {
			RatingApi api = new RatingApi();
			// The moreActiviy extra reverses the query choice. With the extra, role 2 calls
			// getCarRating and other roles call getPsgEvaluate. Without it, role 2 calls
			// getPsgEvaluate and other roles call getCarRating.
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
			// Any exception lands in the catch, which dismisses the dialog and shows the network
			// toast. That includes a null result.
			try {
				if (result.isCorrect()) {
					List<Evaluate> entries = null;
					if (result.containsKey("evaluate_info")) {
						entries = (List<Evaluate>) result.getObj("evaluate_info"
								);
					}
					// An empty or missing list is handled like a rejected result: the list is hidden
					// and the empty hint shown.
					if (entries != null && entries.size() > 0) {
						showEvaluates(entries);
					} else {
						listView.setVisibility(View.GONE);
						emptyHint.setVisibility(View.VISIBLE);
					}
				} else {
					listView.setVisibility(View.GONE);
					emptyHint.setVisibility(View.VISIBLE);
				}
				// The dialog is dismissed on every path: here on success and rejection, and in the
				// catch on any exception.
				progressDialog.dismiss();
			} catch (Exception ex) {
				progressDialog.dismiss();
				Toast.makeText(EvaluateActivity.this, "网络异常", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

}

/*
 * Lists the current user's withdrawal records. onCreate binds the views, wires the back button and
 * starts a GetData task. The task shows a progress dialog, fetches the records through UserApi in
 * the background, then either fills the list view or shows a toast, and closes the dialog.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.Withdrawal;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.ExchangeLogAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.List;

public class CenterExchangeLog extends BaseActivity {
	private ListView listView;
	private ImageButton backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.center_exchange_log);
		
		initViews();
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		// Started once per creation with no arguments, so returning to this screen does not
		// refetch.
		new GetData().execute();
	}
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.bill_Listview_list);
		backButton = (ImageButton)findViewById(R.id.call_log_back_btn);
	}
	
	/**
	 * The String parameters are passed to loadDetail but never used there; the query uses only the
	 * current user's name.
	 */
	class GetData extends AsyncTask<String, Integer, RequestResult> {
		ProgressDialogStyle progressDialog = null;
		
		@Override
		protected RequestResult doInBackground(String... params) {
			return loadDetail(params);
		}
		
		@Override
		protected void onPostExecute(RequestResult result) {
			showResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogStyle.create(CenterExchangeLog.this);
			progressDialog.setMessage("正在获取数据...");
	        progressDialog.show();
		}
		
		protected RequestResult loadDetail(String... params) {
			UserApi userApi = new UserApi();
			return userApi.getWithdrawalDetail(App.getCurrentUser().getUsername());
		}
		
		@SuppressWarnings("unchecked")
		protected void showResult(RequestResult result) {
			// A correct result with an empty list gets a toast instead of an adapter, so the list
			// stays empty. An incorrect result shows the server's message.
			if (result.isCorrect()) {
				List<Withdrawal> list = (List<Withdrawal>)result.getObj("withdrawal");
				if (list.size() > 0) {
					ExchangeLogAdapter adapter = new ExchangeLogAdapter(list, CenterExchangeLog.this);
					listView.setAdapter(adapter);
				} else {
					Toast.makeText(CenterExchangeLog.this, "数据为空", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(CenterExchangeLog.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
			
			// Reached on every branch, so the dialog always closes once results are handled.
			progressDialog.dismiss();
		}
	}
}

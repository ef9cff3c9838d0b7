/*
 * Screen that lists business locations for the logged-in user and places a phone call when one is
 * tapped. onCreate binds the views, attaches the listeners and then starts LoadData. LoadData
 * fetches the locations off the UI thread while a progress dialog shows, stores them in the shared
 * locations field and installs the list adapter. The item click handler reads that same field, so
 * it depends on a successful load.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.BusinessListAdapter;
import com.briverel.ui.adapter.UserListAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

import java.util.List;

public class BusinessActivity extends BaseActivity
{

	UserListAdapter userAdapter;
	private ImageButton backButton;
	private ListView listView;

	/**
	 * Stays null until a successful load. It is assigned even when the server returns a null list,
	 * and in that case no adapter is installed.
	 */
	List<BusinessLoc> locations = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_list_activity);
		initViews();
		initListeners();
		loadData();
	}

	private void initViews()
	{
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		listView =(ListView)findViewById(R.id.listview);
	}

	private void loadData()
	{
		new LoadData().execute(new String[] {});
	}

	private void initListeners()
	{
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusinessActivity.this.onBackPressed();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row id, not the position, indexes the list, so this relies on
				// BusinessListAdapter returning ids that are indices into locations.
				BusinessLoc loc = locations.get((int) id);
				CommonUtils.callPhone(BusinessActivity.this, loc.getPhone());
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	class LoadData extends AsyncTask
	{
		/**
		 * Created together with the task, so the dialog exists before onPreExecute shows it. Each
		 * execute needs a new LoadData, because an AsyncTask runs only once.
		 */
		ProgressDialogStyle progressDialog = ProgressDialogStyle.create(BusinessActivity.this);

		@Override
		protected Object doInBackground(Object... params)
		{
			return requestBusinessLocs((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showLocations((RequestResult) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog.setMessage("正在加载...");
			progressDialog.show();
		}

		protected RequestResult requestBusinessLocs(String... data)
		{
			UserApi api = new UserApi();
			RequestResult result = api.getAllBusinessLoc(App.getUser().getUsername());
			return result;
		}

		protected void showLocations(RequestResult re)
		{
			// The dialog is dismissed on both branches. A failed result shows the server message
			// and leaves the list as it was.
			if (re.isCorrect())
			{
				List<BusinessLoc> infos = (List<BusinessLoc>) re.getObj("locs");
				locations = infos;
		
				if (infos != null)
				{
					BusinessListAdapter adapter = new BusinessListAdapter(BusinessActivity.this,infos);
					listView.setAdapter(adapter);
				}
			}
			else
			{
				Toast.makeText(BusinessActivity.this, re.getMsg(), Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
		}

	}

}

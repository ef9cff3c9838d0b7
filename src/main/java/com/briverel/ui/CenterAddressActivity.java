/*
 * Shows the user's home and company addresses from local storage, refreshing both on every resume
 * so an address set on SetHomeAddressActivity appears on return. On creation, each of the two
 * types with no local copy gets a GetPoiTask that asks the server, saves a returned poi locally
 * and shows it. Tapping a row opens the setting screen with the type in extra "type".
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;

/**
 * 常用地址：显示家和公司的地址（本地没有时向服务器取），点一行去设置该地址。
 */
public class CenterAddressActivity extends BaseActivity {

	private TextView homeText;
	private TextView companyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center_address_activity);
		homeText = (TextView) findViewById(R.id.center_address_home_text);
		companyText = (TextView) findViewById(R.id.center_address_company_text);

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.center_address_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAddress(UserPoi.TYPE_HOME);
			}
		});
		findViewById(R.id.center_address_company).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAddress(UserPoi.TYPE_COMP);
			}
		});
		// Only types missing locally are fetched, so at most two tasks start and none when both
		// are stored.
		for (int type : new int[] { UserPoi.TYPE_HOME, UserPoi.TYPE_COMP }) {
			if (UserPoi.getPoiFromLocal(this, type) == null) {
				new GetPoiTask().execute(type);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从设置页回来时显示新地址
		showPoi(UserPoi.TYPE_HOME, UserPoi.getPoiFromLocal(this, UserPoi.TYPE_HOME));
		showPoi(UserPoi.TYPE_COMP, UserPoi.getPoiFromLocal(this, UserPoi.TYPE_COMP));
	}

	private void setAddress(int type) {
		Intent intent = new Intent(this, SetHomeAddressActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	final void showPoi(int type, UserPoi poi) {
		// Any type other than home is written to the company row.
		TextView text = type == UserPoi.TYPE_HOME ? homeText : companyText;
		text.setText(poi != null ? poi.getAddress() : "未设置");
	}

	class GetPoiTask extends AsyncTask<Integer, Void, RequestResult> {
		int type;

		@Override
		protected RequestResult doInBackground(Integer... params) {
			// Kept in a field because onPostExecute only receives the result, not the type.
			type = params[0];
			return new UserLineApi().getUserPoi(App.getUser().getUsername(), type);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			if (!result.isCorrect()) {
				Toast.makeText(CenterAddressActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				return;
			}
			UserPoi poi = (UserPoi) result.getObj("poi");
			// 没设置过时服务器不给 poi，保持“未设置”
			if (poi != null) {
				// The requested type is set on the returned poi before it is saved and shown,
				// tying it to the row that asked for it.
				poi.setType(type);
				poi.saveToLocal(CenterAddressActivity.this);
				showPoi(type, poi);
			}
		}
	}
}

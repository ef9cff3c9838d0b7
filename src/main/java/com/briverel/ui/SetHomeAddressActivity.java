/*
 * Lets the user type a home or company address, geocodes it in the background within the user's
 * city, and stores it locally once the server accepts it. onCreate fills the field from the
 * locally saved poi of the requested type. The confirm button starts a SaveTask: doInBackground
 * builds the poi and sends it, and onPostExecute saves that same poi locally only when the server
 * result is correct.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.User;
import com.briverel.utils.CommonUtils;
import com.briverel.ui.widgets.ProgressDialogStyle;

/**
 * 设置家（type 1）或公司（type 2）的地址：按当前城市解析地址的坐标，存到服务器和本地 poi_<type>。
 */
public class SetHomeAddressActivity extends BaseActivity {

	private EditText addressEdit;
	int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_home_address_activity);
		// Any type other than TYPE_COMP gets the home title below, and a missing extra means home.
		type = getIntent().getIntExtra("type", UserPoi.TYPE_HOME);
		((TextView) findViewById(R.id.common_header_tv_title))
				.setText(type == UserPoi.TYPE_COMP ? "设置公司地址" : "设置家的地址");
		addressEdit = (EditText) findViewById(R.id.set_home_address_edit);
		UserPoi old = UserPoi.getPoiFromLocal(this, type);
		if (old != null) {
			addressEdit.setText(old.getAddress());
		}

		findViewById(R.id.common_header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.set_home_address_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = addressEdit.getText().toString().trim();
				// Trimmed input of length zero starts no task; each non-empty click starts a new
				// SaveTask.
				if (address.length() > 0) {
					new SaveTask().execute(address);
				} else {
					Toast.makeText(SetHomeAddressActivity.this, "请输入地址", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	class SaveTask extends AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle dialog;
		/**
		 * Set in doInBackground only after geocoding succeeds, and read in onPostExecute only in
		 * the branch where it has been set.
		 */
		UserPoi poi;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(SetHomeAddressActivity.this);
			dialog.setMessage("正在保存...");
			dialog.show();
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			User user = App.getUser();
			GeoPoint point = CommonUtils.geocodeAddress(params[0], user.getCity().getCityName());
			// geocodeAddress 解析失败时坐标为 -1
			if (point.getLatitudeE6() == -1000000) {
				return null;
			}
			poi = new UserPoi();
			poi.setUsername(user.getUsername());
			poi.setCityCode(user.getCity().getCityCode());
			poi.setDistrict("");
			poi.setAddress(params[0]);
			poi.setBdPOIKey(params[0]);
			// E6 values are whole microdegrees: 22543099 becomes 22.543099.
			poi.setBdLatitude(point.getLatitudeE6() / 1E6);
			poi.setBdLongitude(point.getLongitudeE6() / 1E6);
			poi.setType(type);
			return new UserLineApi().addUserPoi(user.getUsername(), poi);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(SetHomeAddressActivity.this, "找不到该地址，请输入更详细的地址", Toast.LENGTH_SHORT).show();
			} else if (result.isCorrect()) {
				// Local storage is written only after the server accepts, so a rejected or failed
				// save leaves the earlier local poi in place.
				poi.saveToLocal(SetHomeAddressActivity.this);
				Toast.makeText(SetHomeAddressActivity.this, "地址已保存", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(SetHomeAddressActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}

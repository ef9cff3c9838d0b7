/*
 * Confirms that a line was published and lists matching results passed in through the app's global
 * map. The user's role decides what is role-specific: role 2 gets one title and a visible invite
 * button, and any other role gets the other title with the button hidden. Role 1 lists cars that
 * open car-owner details, and role 2 lists passengers that open passenger details. The list is
 * read once from the global key publishListMap and then removed. SearchTask can fetch fresh
 * results, first geocoding typed start and end addresses into coordinates and then calling the
 * search API.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.GroundCarListAdapter;
import com.briverel.ui.adapter.GroundPassengerListAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

import java.util.List;
import java.util.Map;

public class PublishSucceedActivity extends BaseActivity {
	private ListView resultList;
	private ImageButton backButton;
	private Button sureButton;
	private Button inviteButton;
	private TextView emptyHint;
	private Button  titleButton;
	/**
	 * This is filled only when the invite button is clicked and the launching intent carries a
	 * lineId.
	 */
	String lineId;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_succeed_activity);
		initViews();
		bindListeners();

		// Only role 2 sees the invite button; every other role value, not just 1, gets the other
		// title and the hidden button.
		if (App.getCurrentUser().getRole() == 2) {
			titleButton.setText("发布车主线路");
			inviteButton.setVisibility(View.VISIBLE);
		} else {
			titleButton.setText("发布乘客线路");
			inviteButton.setVisibility(View.GONE);
		}
		// The list is removed right after it is read, so a recreated activity finds nothing and
		// shows the hint instead.
		if (App.getGlobalMap().get("publishListMap") != null) {
			List<Map<String, Object>> mapList = (List<Map<String, Object>>) App.getGlobalMap().get(
					"publishListMap");
			// publishListMap放一次用一次
			App.getGlobalMap().remove("publishListMap");
			showResults(mapList);
		} else
			emptyHint.setText(R.string.publish_succeed_hint);		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	public void initViews() {
		resultList = (ListView) findViewById(R.id.search_line_listview);
		
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		sureButton = (Button) findViewById(R.id.sure_button);
		emptyHint = (TextView) findViewById(R.id.tv_empty_hint);
		titleButton=(Button) findViewById(R.id.btn_title);
		inviteButton=(Button) findViewById(R.id.invite_button);
	}

	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// The check handles activities started without a bundle; without a lineId, the
				// invite screen opens with no line.
				if(getIntent().getExtras()!=null&&getIntent().getExtras().containsKey("lineId")){
					lineId = getIntent().getExtras().getString("lineId");
					it.putExtra("lineId", lineId);
				}
				it.setClass(PublishSucceedActivity.this, InviteShareCarActivity.class);
				startActivity(it);
			}
		});
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				// The type of the view tag follows the adapter chosen in showResults, so these
				// role checks must match the ones there; for other roles a click does nothing.
				if (App.getCurrentUser().getRole() == 1) {
					GroundCarListAdapter.ViewHolder vhCar = (GroundCarListAdapter.ViewHolder) view
							.getTag();
					Intent it = new Intent();
					it.putExtra("id", vhCar.id);
					it.setClass(PublishSucceedActivity.this, CarownerDetailActivity.class);
					startActivity(it);
				} else if (App.getCurrentUser().getRole() == 2) {
					GroundPassengerListAdapter.ViewHolder vhPas = (GroundPassengerListAdapter.ViewHolder) view
							.getTag();
					Intent it = new Intent();
					it.putExtra("id", vhPas.id);
					it.setClass(PublishSucceedActivity.this, PassengerDetailActivity.class);
					startActivity(it);
				}
			}
		});
	}

	private void showResults(List<Map<String, Object>> list) {
		// Roles other than 1 and 2 get no adapter, so the list stays empty.
		if (App.getCurrentUser().getRole() == 1) {
			GroundCarListAdapter adapter = new GroundCarListAdapter(PublishSucceedActivity.this,
					list);
			resultList.setAdapter(adapter);
		} else if (App.getCurrentUser().getRole() == 2) {
			GroundPassengerListAdapter adapter = new GroundPassengerListAdapter(
					PublishSucceedActivity.this, list);
			resultList.setAdapter(adapter);
		}
	}

	class SearchTask extends AsyncTask {
		/**
		 * onPreExecute replaces this with the dialog from create, which is the one shown and later
		 * dismissed.
		 */
		ProgressDialogStyle progressStyle = new ProgressDialogStyle(PublishSucceedActivity.this);

		@Override
		protected Object doInBackground(Object... params) {
			return searchLines((Map<String, Object>[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleSearchResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			progressStyle = ProgressDialogStyle.create(PublishSucceedActivity.this);
			progressStyle.setMessage("正在搜索...");
			progressStyle.show();
		}

		protected RequestResult searchLines(Map<String, Object>... params) {
			UserLineApi userLineApi = new UserLineApi();
			RequestResult request;
			GeoPoint gp;
			// Start coordinates already in the map are kept; only missing ones are geocoded from
			// the typed start address, within the user's city code.
			if (!params[0].containsKey("sLat")) {
				if (params[0].containsKey("startKey") && params[0].get("startKey").toString().length() > 0) {
					gp = CommonUtils.geocodeAddress(params[0].get("startKey").toString(), App.getCurrentUser()
							.getCity().getBdCityCode());
					// Only a positive latitude is stored, converted from micro-degrees to degrees;
					// for example, 39915000 becomes 39.915.
					if (gp.getLatitudeE6() > 0) {
						params[0].put("sLat", gp.getLatitudeE6() / 1e6);
						params[0].put("sLng", gp.getLongitudeE6() / 1e6);
					}
				}
			}
			// The end point gets the same fallback, using endKey to fill eLat and eLng.
			if (!params[0].containsKey("eLat")) {
				if (params[0].containsKey("endKey") && params[0].get("endKey").toString().length() > 0) {
					gp = CommonUtils.geocodeAddress(params[0].get("endKey").toString(), App.getCurrentUser()
							.getCity().getBdCityCode());
					if (gp.getLatitudeE6() > 0) {
						params[0].put("eLat", gp.getLatitudeE6() / 1e6);
						params[0].put("eLng", gp.getLongitudeE6() / 1e6);
					}
				}
			}
			// The caller's map is changed in place, so coordinates geocoded here stay in it after
			// the search.
			request = userLineApi.searchLine(App.getCurrentUser().getUsername(), params[0], App.getCurrentUser().getRole());
			return request;
		}

		protected void handleSearchResult(RequestResult res) {
			try {
				if (res.isCorrect()) {
					// showResults chooses the adapter by role; a failed search hides the list and
					// shows the empty hint instead.
					List<Map<String, Object>> list = (List<Map<String, Object>>) res.getObj("list");
					showResults(list);
				} else {
					resultList.setVisibility(View.GONE);
					emptyHint.setVisibility(View.VISIBLE);
				}
				// The dialog is dismissed on every path, including the catch, where a generic
				// error toast is also shown.
				progressStyle.dismiss();
			} catch (Exception ex) {
				progressStyle.dismiss();
				Toast.makeText(PublishSucceedActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

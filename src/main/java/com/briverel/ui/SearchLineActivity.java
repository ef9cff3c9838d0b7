/*
 * Shows a list of route search results, either taken ready-made from the app's shared data under
 * "searchListMap" or fetched in the background from the parameters stored under "searchMap".
 * onCreate picks one of those two paths. The search path runs SearchTask, which geocodes any start
 * or end address that lacks coordinates, calls UserLineApi.searchLine, and hands the result to
 * showResults on the UI thread. The logged-in user's role decides which list adapter is used and
 * which detail screen opens on a tap. The searchParams field, filled by startSearch, is reused by
 * the new-line button to prefill the publishing screen.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchLineActivity extends BaseActivity{
	private ImageButton backButton;
	private ListView listView;
	private Button newLineButton;
	private Button titleButton;
	private TextView emptyHintView;
	/**
	 * Stays -1 when the intent has no "search_type" extra. Values 1 and 2 each pick a fixed title;
	 * any other value makes the title depend on the user's role.
	 */
	int searchType = -1;
	/**
	 * Copy of the shared "searchMap" entries. SearchTask writes sLat/sLng and eLat/eLng into this
	 * same map, so the new-line button later sees geocoded coordinates too.
	 */
	Map<String, Object> searchParams;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_line_activity);
		
		searchType = this.getIntent().getIntExtra("search_type", -1);
		
		findViews();
		setListeners();
		
		// Ready-made results take precedence over running a search. Each shared key is removed
		// once read, so a later visit does not reuse the same data.
		if(App.getSharedData().get("searchListMap") != null){
			List<Map<String, Object>> list = (List<Map<String, Object>>) App.getSharedData().get("searchListMap");
			App.getSharedData().remove("searchListMap");
			newLineButton.setVisibility(View.GONE);
			this.showResults(list);
		}else{
			newLineButton.setVisibility(View.VISIBLE);
			startSearch();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void startSearch() {
		try {
			searchParams = new HashMap<String, Object>();
			// If "searchMap" is absent, putAll receives null and throws. The exception is only
			// printed, so searchParams stays an empty map and the search still runs.
			searchParams.putAll((Map<String, Object>)App.getSharedData().get("searchMap"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		App.getSharedData().remove("searchMap");
		
		if (searchParams != null) {
			new SearchTask().execute(searchParams);
		}
		if(searchType == 1){
			titleButton.setText("“回家”搜索结果");
		}
		else if(searchType == 2){
			titleButton.setText("“去单位”搜索结果");
		}else{
			if(App.getLoginUser().getRole() == 2){
				titleButton.setText("搜索乘客线路");
			}else{
				titleButton.setText("搜索车主线路");
			}
		}
	}

	public void findViews(){
		listView = (ListView)this.findViewById(R.id.search_line_listview);
		backButton = (ImageButton)this.findViewById(R.id.common_header_btn_back);
		newLineButton = (Button)findViewById(R.id.btn_new_line);
		emptyHintView = (TextView) this.findViewById(R.id.tv_empty_hint);
		titleButton = (Button)this.findViewById(R.id.btn_title);
	}
	
	public void setListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		newLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					// publish_type is forwarded only when a search type was supplied.
					if(searchType != -1){
						intent.putExtra("publish_type", searchType);
					}
					if (searchParams != null) {
						// Only non-empty keywords are forwarded. Coordinates are forwarded in
						// pairs and parsed from their string form, which covers both Double values
						// and strings.
						if (searchParams.containsKey("startKey") && searchParams.get("startKey").toString().length() > 0) {
							intent.putExtra("startKey", searchParams.get("startKey").toString());
						}
						if (searchParams.containsKey("endKey") && searchParams.get("endKey").toString().length() > 0) {
							intent.putExtra("endKey", searchParams.get("endKey").toString());
						}
						if (searchParams.containsKey("sLat") && searchParams.containsKey("sLng")) {
							intent.putExtra("sLat", Double.parseDouble(searchParams.get("sLat").toString()));
							intent.putExtra("sLng", Double.parseDouble(searchParams.get("sLng").toString()));
						}

						if (searchParams.containsKey("eLat") && searchParams.containsKey("eLng")) {
							intent.putExtra("eLat", Double.parseDouble(searchParams.get("eLat").toString()));
							intent.putExtra("eLng", Double.parseDouble(searchParams.get("eLng").toString()));
						}
					}
					
					intent.setClass(SearchLineActivity.this, GroundPublisherActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		//如果已经是乘客或车主，跳转到详情页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag holds the adapter's ViewHolder, so this cast must match the
				// adapter that showResults chose with the same role test. Users with other roles
				// get no reaction on tap.
				if(App.getLoginUser().getRole() == 1){
					GroundCarListAdapter.ViewHolder holder = (GroundCarListAdapter.ViewHolder) view.getTag();
					Intent intent = new Intent();
					intent.putExtra("id", holder.id);
					intent.setClass(SearchLineActivity.this, CarownerDetailActivity.class);
					startActivity(intent);
				}else if(App.getLoginUser().getRole() == 2){
					GroundPassengerListAdapter.ViewHolder holder = (GroundPassengerListAdapter.ViewHolder)view.getTag();
					Intent intent = new Intent();
					intent.putExtra("id", holder.id);
					intent.setClass(SearchLineActivity.this, PassengerDetailActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * For roles other than 1 and 2, no adapter is set and the list stays empty.
	 */
	private void showResults(List<Map<String, Object>> list){
		if (App.getLoginUser().getRole() == 1) {
			GroundCarListAdapter adapter = new GroundCarListAdapter(this,list);
			listView.setAdapter(adapter);
		} 
		else if (App.getLoginUser().getRole() == 2) {
			GroundPassengerListAdapter adapter = new GroundPassengerListAdapter(this,list);
			listView.setAdapter(adapter);
		}
	}
	
	class SearchTask extends AsyncTask<Map<String, Object>, Void, RequestResult> {
		/**
		 * This dialog is replaced in onPreExecute by one from ProgressDialogStyle.create.
		 */
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(SearchLineActivity.this);
		@Override
		protected RequestResult doInBackground(Map<String, Object>... params) {
			return doSearch(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			handleResult(result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialogStyle.create(SearchLineActivity.this);
			progressDialog.setMessage("正在搜索...");
			progressDialog.show();		
		}

		protected RequestResult doSearch(Map<String, Object>... params) {
			UserLineApi api = new UserLineApi();
			
			// Geocoding runs only when coordinates are missing and the keyword is non-empty, and
			// it uses the login user's city code. It runs on the background thread because
			// doSearch is called from doInBackground.
			if (!params[0].containsKey("sLat") && params[0].containsKey("startKey") && params[0].get("startKey").toString().length() > 0) {
				GeoPoint sStartPoint = CommonUtils.geocodeAddress(params[0].get("startKey").toString(), App.getLoginUser().getCity().getBdCityCode());
				// The point is in E6 integers, so 31230000 / 1E6 gives 31.23 degrees. A latitude
				// that is not above zero is discarded, and the key is left without coordinates.
				if (sStartPoint.getLatitudeE6() > 0) {
					params[0].put("sLat", sStartPoint.getLatitudeE6() / 1E6);
					params[0].put("sLng", sStartPoint.getLongitudeE6() / 1E6);
				}
			}
			if (!params[0].containsKey("eLat") && params[0].containsKey("endKey") && params[0].get("endKey").toString().length() > 0) {
				//开始geo地址解析
				GeoPoint sEndPoint = CommonUtils.geocodeAddress(params[0].get("endKey").toString(), App.getLoginUser().getCity().getBdCityCode());
				if (sEndPoint.getLatitudeE6() > 0) {
					params[0].put("eLat", sEndPoint.getLatitudeE6() / 1E6);
					params[0].put("eLng", sEndPoint.getLongitudeE6() / 1E6);
				}
			}
			
			// Only the first parameter map is sent, together with the user's name and role.
			return api.searchLine(App.getLoginUser().getUsername(), params[0], App.getLoginUser().getRole());
		}

		protected void handleResult(RequestResult result) {
			try {
				// A failed result hides the list and shows the empty hint. A correct result with
				// an empty list still shows the list view.
				if(result.isCorrect()){
					List<Map<String, Object>> list = (List<Map<String, Object>>)result.getObj("list");
					showResults(list);
				}else{
					listView.setVisibility(View.GONE);
					emptyHintView.setVisibility(View.VISIBLE);
				}
				// The dialog is dismissed on both branches and again in the catch, so an exception
				// such as a null result still closes it before the toast.
				progressDialog.dismiss();
			} catch (Exception e) {
				progressDialog.dismiss();
				Toast.makeText(SearchLineActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			} 
		}
	}
}

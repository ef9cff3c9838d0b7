/*
 * Shows a list of nearby points of interest handed over through App's shared data map, and returns
 * the chosen one to the caller as a LineStop. The list is read once in onCreate under the "infos"
 * key and removed from the map. A tapped item is converted into a LineStop and sent back with
 * result code 1 before the activity finishes.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.baidu.mapapi.search.MKPoiInfo;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.ui.adapter.NearPositionAdapter;

import java.util.List;

public class NearPositionActivity extends BaseActivity {

	public ListView listView;
	public ImageButton backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_position_activity);
		initViews();
		initListeners();
		showNearPositions();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	// 绑定数据适配器
	private void showNearPositions() {
		// The entry is removed after reading, so reopening the screen without a fresh "infos"
		// entry leaves the list empty.
		if (App.getDataMap().get("infos") != null) {
			@SuppressWarnings("unchecked")
			List<MKPoiInfo> infos = (List<MKPoiInfo>) App.getDataMap().get("infos");
			App.getDataMap().remove("infos");
			NearPositionAdapter adapter = new NearPositionAdapter(this, infos);
			listView.setAdapter(adapter);
		}
	}

	public void initViews() {
		listView = ((ListView) findViewById(R.id.line_signer_listview));
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);

	}

	public void initListeners() {

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				onBackPressed();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MKPoiInfo info = (MKPoiInfo) parent.getItemAtPosition((int) id);

				LineStop stop = new LineStop();

				stop.setAddress(info.address);
				stop.setBdPOIKey(info.name);
				// Coordinates are stored as integer micro-degrees, so dividing by 1e6 gives
				// degrees: 39915000 becomes 39.915.
				stop.setBdLatitude(((double) info.pt.getLatitudeE6()) / 1e6);
				stop.setBdLongitude(((double) info.pt.getLongitudeE6()) / 1e6);

				Intent intent = new Intent();
				intent.putExtra("stop", (Parcelable) stop);
				// Result code 1 is what the calling activity must check for to read the "stop"
				// extra.
				NearPositionActivity.this.setResult(1, intent);
				NearPositionActivity.this.finish();
			}
		});
	}
}

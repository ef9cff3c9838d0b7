/*
 * Shows a drill-down list of places read from the local ServerDB and returns the chosen leaf to
 * the caller. loadCities fills the list with the children of id 0001 plus a fixed head entry.
 * Tapping an entry loads its children in place, and an entry with no children ends the activity
 * with its name and id. The inSubList flag links the item listener to onBackPressed, so back from
 * a child list reloads the first list instead of closing.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.briverel.R;
import com.briverel.ui.adapter.CityListAdapter;
import com.briverel.utils.ServerDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityListActivity extends BaseActivity {
	CityListAdapter cityAdapter;
	ListView cityListView;
	private ImageButton backButton;

	/**
	 * Set on every item tap and cleared when back reloads the first list. It records only that a
	 * child list is showing, not how deep, so back from any depth returns straight to the first
	 * list.
	 */
	boolean inSubList = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list_activity);
		initViews();
		bindListeners();
		loadCities();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		cityListView = (ListView) findViewById(R.id.city_listview);
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				inSubList = true;
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) parent
						.getItemAtPosition(position);
				String parentId = item.get("id");
				ServerDB db = new ServerDB(CityListActivity.this);
				db.open();
				List<Map<String, String>> children = db.getChildren(parentId
						);
				db.close();
				// An entry with children replaces the adapter in place. A leaf finishes the
				// activity with result code 1 and the extras city and city_code taken from the
				// tapped entry.
				if (children.size() > 0) {
					cityAdapter = new CityListAdapter(CityListActivity.this,
							children);
					cityListView.setAdapter(cityAdapter);
					cityAdapter.notifyDataSetChanged();
				} else {
					Intent data = new Intent();
					data.putExtra("city", item.get("name"));
					data.putExtra("city_code", item.get("id"));
					setResult(1, data);
					finish();
				}
			}
		});
	}

	private void loadCities() {
		ServerDB db = new ServerDB(this);
		db.open();
		List<Map<String, String>> children = db.getChildren("0001");
		db.close();
		Map<String, String> head = new HashMap<String, String>();
		head.put("name", "当前位置");
		head.put("id", "-1");
		// Inserted at position 0 so the fixed head entry with id -1 is always the first row, ahead
		// of the stored entries.
		children.add(0, head);
		cityAdapter = new CityListAdapter(this, children);
		cityListView.setAdapter(cityAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (inSubList) {
			loadCities();
			inSubList = false;
		} else {
			super.onBackPressed();
		}
	}
}

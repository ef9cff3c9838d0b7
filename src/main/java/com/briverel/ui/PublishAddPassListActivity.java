/*
 * Editor for the pass-through stops of a line. It copies the received stop list and builds rows
 * for the entries after the first two. The user can add, rename, delete or pick each such stop on
 * a map. Each row edits its own LineStop object directly, so the list stays in step with the rows.
 * The confirm button drops stops without a name before returning the whole list. Map picking goes
 * through GetMapPointActivity, and the row being picked is remembered in pickingStop and
 * pickingEdit until the result arrives.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.briverel.R;
import com.briverel.api.model.LineStop;

import java.util.ArrayList;

/**
 * 编辑途经点。收到发布页的整张站点表 "stopList"（0 起点，1 终点，其后为途经点），只编辑途经点，
 * 确定后以 resultCode 1 把整张表放在 "stopList" 里返回。途经点只有站名时坐标为 0，由发布页做地理编码。
 */
public class PublishAddPassListActivity extends BaseActivity {

	ArrayList<LineStop> stops;
	LinearLayout rowsLayout;
	/** 正在地图上选点的途经点和它的输入框 */
	LineStop pickingStop;
	EditText pickingEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<LineStop> received = getIntent().getParcelableArrayListExtra("stopList");
		// A missing extra gives an empty list; then no rows are shown and new stops get no city
		// code from a first stop.
		stops = received == null ? new ArrayList<LineStop>() : new ArrayList<LineStop>(received);

		// 没有整页布局，行用 publish_pass_station_item
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		rowsLayout = new LinearLayout(this);
		rowsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(rowsLayout);
		Button addButton = new Button(this);
		addButton.setText("添加途经点");
		root.addView(addButton);
		Button sureButton = new Button(this);
		sureButton.setText("确定");
		root.addView(sureButton);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(root);
		setContentView(scrollView);

		// Indexes 0 and 1 are start and end and get no row, so a list of four stops shows rows for
		// indexes 2 and 3.
		for (int i = 2; i < stops.size(); i++) {
			addRow(stops.get(i));
		}

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LineStop stop = new LineStop();
				// 途经点先按起点的城市做地理编码
				if (stops.size() > 0) {
					stop.setCityCode(stops.get(0).getCityCode());
				}
				stops.add(stop);
				addRow(stop);
			}
		});
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop walks backwards so a removal does not shift entries still to be
				// checked. Blank or missing names are dropped only from index 2 up; start and end
				// are kept whatever they hold.
				for (int i = stops.size() - 1; i >= 2; i--) {
					String key = stops.get(i).getBdPOIKey();
					if (key == null || key.trim().length() == 0) {
						stops.remove(i);
					}
				}
				Intent data = new Intent();
				data.putParcelableArrayListExtra("stopList", stops);
				setResult(1, data);
				finish();
			}
		});
	}

	final void addRow(final LineStop stop) {
		final View row = getLayoutInflater().inflate(R.layout.publish_pass_station_item, rowsLayout, false);
		final EditText edit = (EditText) row.findViewById(R.id.publish_pass_station_edit);
		edit.setText(stop.getBdPOIKey());
		// 改了站名，旧坐标作废
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				stop.setBdPOIKey(s.toString());
				stop.setBdLatitude(0);
				stop.setBdLongitude(0);
			}
		});
		row.findViewById(R.id.publish_pass_station_map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickingStop = stop;
				pickingEdit = edit;
				// Request code 0; the result is matched by resultCode 1 and the remembered picking
				// fields, not by request code.
				startActivityForResult(new Intent(PublishAddPassListActivity.this, GetMapPointActivity.class), 0);
			}
		});
		row.findViewById(R.id.publish_pass_station_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's LineStop and its view are both removed, keeping stops and rows in
				// step.
				stops.remove(stop);
				rowsLayout.removeView(row);
			}
		});
		rowsLayout.addView(row);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result without data, or with no row recorded, is ignored. The picking fields are
		// cleared either way, so a later result cannot write into an old row.
		if (resultCode == 1 && data != null && pickingStop != null) {
			LineStop picked = (LineStop) data.getParcelableExtra("stop");
			if (picked != null && picked.getBdPOIKey() != null) {
				// 先设文字（会清坐标），再写入选中的坐标
				pickingEdit.setText(picked.getBdPOIKey());
				pickingStop.setAddress(picked.getAddress());
				pickingStop.setDistrict(picked.getDistrict());
				pickingStop.setCityCode(picked.getCityCode());
				pickingStop.setBdLatitude(picked.getBdLatitude());
				pickingStop.setBdLongitude(picked.getBdLongitude());
			}
		}
		pickingStop = null;
		pickingEdit = null;
	}
}

/*
 * Collects a line search: start and end names, typed or picked on a map, plus a date and time that
 * default to now. Map picking goes through GetMapPointActivity with an index, 0 for start and 1
 * for end, and the returned stop fills the matching field and pickedStops slot. search checks both
 * names, builds a parameter map with the texts and, for each end, coordinates only when the field
 * still holds the picked stop's name, stores it in the global map and opens SearchLineActivity.
 */
package com.briverel.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.utils.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 线路搜索：输入或在地图上选择起点、终点，选择日期和时间。搜索条件以 "searchMap" 放入
 * App.getGlobalMap()，由 SearchLineActivity 取出并执行搜索（没有坐标的站点由它做地理编码）。
 */
public class GroundSearchActivity extends BaseActivity {

	private Button backButton;
	private Button dateButton;
	private Button timeButton;
	private EditText startEdit;
	private EditText endEdit;
	private Button searchButton;
	/** 地图上选中的起点、终点，下标与 GetMapPointActivity 的 "index" 相同 */
	LineStop[] pickedStops = new LineStop[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ground_search_activity);

		backButton = (Button) findViewById(R.id.common_header_btn_back);
		dateButton = (Button) findViewById(R.id.ground_search_date);
		timeButton = (Button) findViewById(R.id.ground_search_time);
		startEdit = (EditText) findViewById(R.id.ground_search_start_station);
		endEdit = (EditText) findViewById(R.id.ground_search_end_station);
		searchButton = (Button) findViewById(R.id.ground_search_button);

		// Both buttons show now until changed, and their text is what search sends.
		dateButton.setText(CommonUtils.getTodayDate());
		timeButton.setText(CommonUtils.formatHourMinute(new Date().getTime()));

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				new DatePickerDialog(GroundSearchActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based, so month 0 becomes "01"; day and month
						// are padded to two digits.
						dateButton.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				new TimePickerDialog(GroundSearchActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Zero-padded 24-hour form: hour 7, minute 5 gives "07:05".
						timeButton.setText(String.format("%02d:%02d", hourOfDay, minute));
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		});
		findViewById(R.id.ground_search_start_station_button).setOnClickListener(new PickListener(0));
		findViewById(R.id.ground_search_end_station_button).setOnClickListener(new PickListener(1));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	class PickListener implements View.OnClickListener {
		int index;

		PickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(GroundSearchActivity.this, GetMapPointActivity.class);
			intent.putExtra("index", index);
			// One request code serves both pickers; the returned "index" tells start from end.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 with data is taken; any other result leaves fields and slots
		// unchanged.
		if (resultCode == 1 && data != null) {
			int index = data.getIntExtra("index", -1);
			LineStop stop = (LineStop) data.getParcelableExtra("stop");
			// An index outside 0 and 1, a missing stop or a stop without a POI name is ignored.
			if ((index == 0 || index == 1) && stop != null && stop.getBdPOIKey() != null) {
				pickedStops[index] = stop;
				(index == 0 ? startEdit : endEdit).setText(stop.getBdPOIKey());
			}
		}
	}

	final void search() {
		String startKey = startEdit.getText().toString().trim();
		String endKey = endEdit.getText().toString().trim();
		// Names are trimmed first, so a field holding only spaces counts as empty.
		if (startKey.length() == 0 || endKey.length() == 0) {
			Toast.makeText(this, "请输入起点和终点", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, Object> pars = new HashMap<String, Object>();
		pars.put("startKey", startKey);
		pars.put("endKey", endKey);
		// Date and time are sent as the button texts, e.g. "07:05".
		pars.put("startTime", timeButton.getText().toString());
		pars.put("startDate", dateButton.getText().toString());
		// 坐标只在站名仍是地图选中的那个时才带上
		LineStop start = pickedStops[0];
		// Editing a field after picking breaks the name match, so that end is searched by name
		// alone; a latitude of 0 or less also leaves coordinates out.
		if (start != null && startKey.equals(start.getBdPOIKey()) && start.getBdLatitude() > 0) {
			pars.put("sLat", start.getBdLatitude());
			pars.put("sLng", start.getBdLongitude());
		}
		LineStop end = pickedStops[1];
		if (end != null && endKey.equals(end.getBdPOIKey()) && end.getBdLatitude() > 0) {
			pars.put("eLat", end.getBdLatitude());
			pars.put("eLng", end.getBdLongitude());
		}
		// Replaces any earlier "searchMap"; SearchLineActivity reads it from the shared map rather
		// than the intent.
		App.getGlobalMap().put("searchMap", pars);
		startActivity(new Intent(this, SearchLineActivity.class));
	}
}

/*
 * Collects a carpool line or a ride request in a form, fills in coordinates, road distance and a
 * suggested fare, and publishes it through UserLineApi on a background task. The shared lineStops
 * list holds the route, and the form treats entry 0 as the start and entry 1 as the end. The two
 * station fields reach their stops through tags 0 and 1, which match the stop ids. Typed text, map
 * picks, city picks and the add-stop screen all write into that list, and startLocationLookup then
 * geocodes stops without coordinates and, once both ends are located, shows distance and fare.
 * Publishing validates the form and builds a key-value map whose shape follows the add-stop
 * button's visibility, and PublishTask chooses the passenger or car call by the user's role.
 */
package com.briverel.ui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.UserLineApi;
import com.briverel.model.AutoCompeliteSearchData;
import com.briverel.ui.adapter.PublishEditAdapter;
import com.briverel.ui.widgets.CheckDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DialogUtils;
import com.briverel.utils.MapUtils;
import com.briverel.utils.MyLog;
import com.briverel.utils.PrefsWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GroundPublisherActivity extends BaseActivity{

	private ImageButton backButton;
	TextView distanceTextView;
	private Button addPassButton;
	private TextView seatCountTextView;
	private RadioGroup switchGroup;
	
	private RadioButton firstSwitchRadio;
	private RadioButton secondSwitchRadio;
	
	private EditText lineNameEdit;
	EditText avgMoneyEdit;
	/**
	 * Latest POI suggestions. The search thread in onStationTextChanged writes it, and
	 * updateStationHint reads it on the UI thread, installing an adapter only while it is
	 * non-null.
	 */
	List<AutoCompeliteSearchData> searchResults;
	
	private ImageButton startStationMapButton;
	private ImageButton endStationMapButton;
	AutoCompleteTextView startStationEdit;
	AutoCompleteTextView endStationEdit;

	private CheckBox tankaPayCheckBox;
	private CheckBox cashCheckBox;
	private EditText remarkEdit;
	LinearLayout stationLayout;
	Button weekButton;
	Button startTimeButton;
	Button surplusPlaceButton;
	private LinearLayout payChooseLayout;
	
	private Button sureButton;
	private Button publishButton;
	private Button titleButton;
	private Button endCityButton;
	private Button startCityButton;
	
	private TextView insuranceInfoTextView;
	private CheckBox insuranceCheckBox;
	private LinearLayout insuranceLayout;
	private Button insuranceInfoButton;
	
	private boolean pendingInit=false;
	/**
	 * publishWithStopList moves the end to the last slot and zeroes every id, and a server
	 * rejection puts both back. Station edits look stops up by id through their tags, map picks
	 * replace one stop in place, and the add-stop screen can replace the whole list.
	 */
	List<LineStop> lineStops;
	/**
	 * -1 when the intent has no publish_type extra. Any other value makes initFormValues load
	 * saved places, and the value picks which saved place becomes the end.
	 */
	private int publishType;
	
	
	ProgressDialog progressDialog = null;
	private List<View> viewList;
	int selectedYear;
	int selectedMonth;
	/**
	 * Also decides whether the week button opens the date dialog (0) or the weekday picker, and
	 * whether publishing sends and checks a start date.
	 */
	int weekPeriod = 0;
	TextView dateTextView;
	private int payForm = 1;//1为只拼车,2为只现金,3为既拼车又现金
	DatePickerDialog datePickerDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.ground_publish_activity);
		
		publishType = getIntent().getIntExtra("publish_type", -1);
		
		// Both stops must exist before the views are filled, because the listeners and
		// initFormValues read entries 0 and 1. stopIdCounter starts at 0, so they get ids 0 and 1,
		// which match the station edit tags, and the counter ends at 2.
		try {
			lineStops = new ArrayList<LineStop>();
			LineStop ls = new LineStop();
			ls.setId(stopIdCounter++);
			lineStops.add(ls);
			
			LineStop ls2 = new LineStop();
			ls2.setId(stopIdCounter++);
			lineStops.add(ls2);
			
			initViews();
			bindListeners();
			initFormValues();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the form hides the add-stop button, so the publish button
			// then takes the endpoint path.
			addPassButton.setVisibility(View.GONE);
		}
		
		// -1 runs at once without the one-second wait and never cancels another lookup. It fills
		// in coordinates and the fare for stops set from saved places or intent extras.
		startLocationLookup(-1);
	}

	/**
	 * Only looks up views and attaches no listener, so bindListeners must run after it.
	 */
	private void initViews() {
		this.titleButton = (Button)this.findViewById(R.id.common_header_tv_title);
		distanceTextView = (TextView)this.findViewById(R.id.ground_publish_distance);
		addPassButton = (Button)this.findViewById(R.id.ground_publish_add_pass_button);
		startStationMapButton = (ImageButton)this.findViewById(R.id.ground_publish_start_station_map_button);
		endStationMapButton = (ImageButton)this.findViewById(R.id.ground_publish_end_station_map_button);
		seatCountTextView = (TextView)this.findViewById(R.id.ground_publish_tv_seatCount);
		dateTextView = (TextView)this.findViewById(R.id.ground_publish_date_textview);
		switchGroup = (RadioGroup)this.findViewById(R.id.ground_publish_switch_group);
		
		lineNameEdit = (EditText)this.findViewById(R.id.ground_publish_line_name_edit);
		startStationEdit = (AutoCompleteTextView)this.findViewById(R.id.ground_publish_start_station_edit);
		endStationEdit = (AutoCompleteTextView)this.findViewById(R.id.ground_publish_end_station_edit);
		remarkEdit = (EditText)this.findViewById(R.id.ground_publish_remark_edit);
		avgMoneyEdit = (EditText)this.findViewById(R.id.ground_publish_avg_money_edit);
		tankaPayCheckBox = (CheckBox)this.findViewById(R.id.ground_publish_tanka_pay_checkbox);
		cashCheckBox = (CheckBox)this.findViewById(R.id.ground_publish_cash_checkbox);
		
		sureButton = (Button)this.findViewById(R.id.ground_publish_sure_button);
		weekButton = (Button)this.findViewById(R.id.ground_publish_week_button);
		startTimeButton = (Button)this.findViewById(R.id.ground_publish_start_time_button);
		surplusPlaceButton = (Button)this.findViewById(R.id.ground_publish_surplus_place_button);
		this.backButton = (ImageButton)this.findViewById(R.id.common_header_btn_back);
		
		payChooseLayout = (LinearLayout)this.findViewById(R.id.ground_publish_choose_pay_layout);
		stationLayout = (LinearLayout)this.findViewById(R.id.ground_publish_station_layout);
		this.publishButton = (Button)this.findViewById(R.id.publish_button);
		this.endCityButton = (Button)this.findViewById(R.id.btn_city_end);
		this.startCityButton = (Button)this.findViewById(R.id.btn_city_start);
		
		this.insuranceInfoTextView = (TextView)findViewById(R.id.txt_insurance_info);
		this.insuranceCheckBox = (CheckBox)findViewById(R.id.check_insurance);
		this.insuranceLayout = (LinearLayout)findViewById(R.id.layout_insurance);
		this.insuranceInfoButton = (Button)findViewById(R.id.btn_insurance_info);
		this.insuranceInfoButton.setText(Html.fromHtml("<u>保险说明</u>"));
	}

	/**
	 * Searches by id, not by position, and returns null when no stop has the id. This happens for
	 * id 1 while publishWithStopList has zeroed every id.
	 */
	LineStop findStopById(int id){
		for (LineStop s : lineStops) {
			if(s.getId() == id) return s;
		}
		return null;
	}
	
	private void bindListeners() {
		
		this.insuranceLayout.setVisibility(View.GONE);
		this.insuranceInfoButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				insuranceInfoTextView.setVisibility(insuranceInfoTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		
		addPassButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GroundPublisherActivity.this, PublishAddPassListActivity.class);
				// The cast holds because lineStops is only ever assigned an ArrayList, in onCreate
				// and in onActivityResult. The answer returns under request code 0, the same code
				// the map picks use.
				intent.putParcelableArrayListExtra("stopList", (ArrayList<? extends Parcelable>) lineStops);
				startActivityForResult(intent, 0);
			}
			
		});
		
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				GroundPublisherActivity.this.finish();
				
			}
			
		});		
		
		startStationMapButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GroundPublisherActivity.this, GetMapPointActivity.class);
				intent.putExtra("index", 0);
				// The picker gets the stop with id 0 or 1 and the same index. onActivityResult
				// uses that index to put the returned stop back in that stop's place.
				intent.putExtra("stop", (Parcelable) findStopById(0));
				startActivityForResult(intent, 0);
			}
			
		});
		
		endStationMapButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GroundPublisherActivity.this, GetMapPointActivity.class);
				intent.putExtra("index", 1);
				intent.putExtra("stop", (Parcelable) findStopById(1));
				startActivityForResult(intent, 0);
			}
			
		});
		
		switchGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Weekly sets 1, every two weeks 2 and monthly 3; the one-off option uses 0. A
				// periodic line is sent with its weekday bits (monthlyPeriod).
				if(checkedId==R.id.ground_publish_one_week_button){
					weekPeriod = 1;
					GroundPublisherActivity.this.weekButton.setText("每周");
					return;
				}
				if(checkedId==R.id.ground_publish_two_week_button){
					weekPeriod = 2;
					GroundPublisherActivity.this.weekButton.setText("每2周");
					return;
				}
				if(checkedId==R.id.ground_publish_month_button){
					weekPeriod = 3;
					int n = monthlyPeriod;
					// Shows the bitmask number itself, so the default monthlyPeriod of 31 reads as
					// 每月 31 until weekdays are picked again.
					GroundPublisherActivity.this.weekButton.setText("每月 "+ n);
				}else{
					weekPeriod = 0;
					// Any other choice, including the one-off option, resets the button to today's
					// date, even if initFormValues had chosen tomorrow.
					GroundPublisherActivity.this.weekButton.setText(getDateString(false));
				}				
			}			
		});
		
		surplusPlaceButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				DialogUtils.showQuantityDialog(GroundPublisherActivity.this,surplusPlaceButton);
			}
			
		});
		
		weekButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(final View btn) {
				// A one-off line (0) picks a date through DialogUtils instead of weekdays.
				if(weekPeriod == 0){
					DialogUtils.showWeekNumPickDialog(GroundPublisherActivity.this, btn);
					return;
				}
				// A periodic line picks its weekdays; none leaves the button empty.
				CheckDialog.showConfirm(GroundPublisherActivity.this, "选择星期", null, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// The checked flags replace the whole mask, one bit per weekday, which is
						// the layout formatWeekDays reads.
						monthlyPeriod = ((CheckDialog)dialog).getCheckedFlags();
						weekButton.setText(formatWeekDays(monthlyPeriod));
						dialog.dismiss();
					}
				}, null, monthlyPeriod);
			}
		});
		
		startStationEdit.addTextChangedListener(new AutoCompTextWatcher(startStationEdit));
		// Each tag is used as a stop id by findStopById, as a list position in
		// onStationTextChanged, and as the field selector in updateStationHint. These uses agree
		// only while ids equal positions, as set in onCreate.
		startStationEdit.setTag(0);
		endStationEdit.addTextChangedListener(new AutoCompTextWatcher(endStationEdit));
		endStationEdit.setTag(1);
		
		this.startTimeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View btn) {
				String hour = "08";
				String startTime = startTimeButton.getText().toString();
				// Reuses the hour already shown by splitting at the colon, so 8:30 gives 8. The
				// minutes always open at 00.
				if(!(startTime.length()==0)){
					String[] time = startTime.split(":");
					hour = time[0];
				}			
				DialogUtils.showTimePickDialog(GroundPublisherActivity.this, "选择时间", hour, "00", btn, timeSetListener);
			}					
		});		
		
		sureButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				GroundPublisherActivity.this.finish();
			}
		});
		
		publishButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				// The path follows the add-stop button, not the role. Hidden (role 1, or a failure
				// in onCreate) sends only the two ends, and visible sends the whole stop list. Any
				// other visibility publishes nothing.
				if(addPassButton.getVisibility() == View.GONE){
					//搭乘者
					if(isFormValid()){
						publishWithEndpoints();	
					}	
				}
				else if (addPassButton.getVisibility() == View.VISIBLE){
					if(isFormValid()){
						publishWithStopList();
					}
				}
			}
		});
				
		startCityButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View btn) {
				Intent intent = new Intent(GroundPublisherActivity.this, CityListActivity.class);
				// Request codes 10 and 11 tell onActivityResult which end the chosen city belongs
				// to.
				startActivityForResult(intent, 10);	
			}
		});
		
		endCityButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View btn) {
				Intent intent = new Intent(GroundPublisherActivity.this, CityListActivity.class);
				startActivityForResult(intent, 11);
			}
		});

	}
	
	private void initFormValues(){
		
		// Role 1 gets a request form with one companion by default, no add-stop button and no
		// insurance. Every other role gets three seats.
		if(App.getUser().getRole() == 1){
			addPassButton.setVisibility(View.GONE);
			seatCountTextView.setText("同行人数");
			titleButton.setText("发布拼车请求");
			this.surplusPlaceButton.setText("1人");
			insuranceLayout.setVisibility(View.GONE);
		}else{
			titleButton.setText("发布拼车线路");
			this.surplusPlaceButton.setText("3人");
		}
		
		this.lineNameEdit.setText(CommonUtils.formatChineseMonthDay(new Date()) + " 行程");
		this.weekButton.setText(getDateString(false));
		// Suggests a start at least 20 minutes away, moved to the next quarter hour. At 8:07, 8:27
		// rounds down to 8:15, plus 15 gives 8:30. At 7:55, the exact 8:15 still moves on to 8:30.
		long current = new Date().getTime()+20 * 60 * 1000;
		long fixed = current - (current % (15 * 60 * 1000)) + (15 * 60 * 1000) ;		
		this.startTimeButton.setText(CommonUtils.formatHourMinute(fixed));		
		// When the rounded time falls on another day, the date button switches to tomorrow to
		// match it.
		if(new Date(fixed).getDate() != new Date().getDate()){
			this.weekButton.setText(getDateString(true));
		}
		
		UserPoi poi;
		
		if(this.publishType != -1){
			poi = loadSavedPoi(0);
			// The key is copied into the stop before setText. The text watcher then sees the same
			// key, keeps the saved coordinates and skips the debounced lookup.
			this.copyPoiToStop(this.lineStops.get(0), poi);
			// loadSavedPoi may return null; copyPoiToStop then leaves the stop as it is and the
			// user's city is used.
			this.startStationEdit.setText(poi != null ? poi.getBdPOIKey() : "");
			bindCityButton(startCityButton, this.lineStops.get(0), cityCodeOf(poi));
			
			// The end comes from the place saved under the publish type, for example poi_1 for
			// type 1. The line name suffix also follows the type.
			poi = loadSavedPoi(this.publishType);
			this.copyPoiToStop(this.lineStops.get(1), poi);
			this.endStationEdit.setText(poi != null ? poi.getBdPOIKey() : "");
			bindCityButton(endCityButton, this.lineStops.get(1), cityCodeOf(poi));
			
			if(publishType == 1){
				this.lineNameEdit.setText(CommonUtils.formatChineseMonthDay(new Date()) + " 回家");
			}else if(publishType == 2){
				this.lineNameEdit.setText(CommonUtils.formatChineseMonthDay(new Date()) + " 去单位");
			}
		}else{ 
			this.switchGroup.check(R.id.ground_publish_only_button); 
			this.weekPeriod = 0;
			new LoadDefaultLineFromServer();
			poi = loadSavedPoi(0);
			// Extras from the caller take priority. startKey with sLat and sLng (0.0 when absent)
			// sets the start, and a cityCode extra overrides the saved place's city for both ends.
			if(this.getIntent().getExtras()!=null && this.getIntent().getExtras().getString("startKey")!=null){	
				this.lineStops.get(0).setBdPOIKey(getIntent().getExtras().getString("startKey"));
				this.lineStops.get(0).setBdLatitude(getIntent().getDoubleExtra("sLat", 0.0));
				this.lineStops.get(0).setBdLongitude(getIntent().getDoubleExtra("sLng", 0.0));
				this.startStationEdit.setText(getIntent().getExtras().getString("startKey"));
				String cityCode = "";
				if(this.getIntent().getExtras().containsKey("cityCode")){
					cityCode = this.getIntent().getStringExtra("cityCode");
				}else{
					cityCode = cityCodeOf(poi);
				}
				bindCityButton(startCityButton, this.lineStops.get(0), cityCode);				
			}else{
				// Without a startKey extra, the start comes from the place saved as poi_0.
				copyPoiToStop(this.lineStops.get(0), poi);
				bindCityButton(startCityButton, this.lineStops.get(0), cityCodeOf(poi));
			}
			if(this.getIntent().getExtras()!=null && this.getIntent().getExtras().getString("endKey")!=null){
				this.lineStops.get(1).setBdPOIKey(getIntent().getExtras().getString("endKey"));
				this.lineStops.get(1).setBdLatitude(getIntent().getDoubleExtra("eLat", 0.0));
				this.lineStops.get(1).setBdLongitude(getIntent().getDoubleExtra("eLng", 0.0));
				this.endStationEdit.setText(getIntent().getExtras().getString("endKey"));
				String cityCode = "";
				if(this.getIntent().getExtras().containsKey("cityCode")){
					cityCode = this.getIntent().getStringExtra("cityCode");
				}else{
					cityCode = cityCodeOf(poi);
				}
				bindCityButton(endCityButton, this.lineStops.get(1), cityCode);
			}else{				
				// Without an endKey extra, the end also receives the poi_0 place, the same one the
				// default start uses.
				copyPoiToStop(this.lineStops.get(1), poi);
				bindCityButton(endCityButton, this.lineStops.get(1), cityCodeOf(poi));
			}
		}
	}
	
	/**
	 * Weekday bitmask used for every periodic choice. Bit 0x01 is 一 and bit 0x40 is 日, as
	 * formatWeekDays reads it. The default 31 sets the first five bits and displays as 周一至周五.
	 */
	int monthlyPeriod = 31;
	
	/** The place's city, or the user's own city when no place is saved. */
	private String cityCodeOf(UserPoi poi){
		return poi != null ? poi.getCityCode() : App.getUser().getCity().getCityCode();
	}
	
	private void copyPoiToStop(LineStop stop, UserPoi poi){
		if(poi == null) return;
		stop.setBdPOIKey(poi.getBdPOIKey());
		stop.setCityCode(poi.getCityCode());
		stop.setDistrict(poi.getDistrict());
		stop.setBdLatitude(poi.getBdLatitude());
		stop.setBdLongitude(poi.getBdLongitude());
	}

	/**
	 * Does nothing if any argument is null, so a missing city code leaves both stop and button
	 * unchanged. Otherwise the button shows the name the stop reports after its code is set.
	 */
	private void bindCityButton(Button button, LineStop stop, String cityCode){
		if(button != null && stop != null && cityCode != null){
			stop.setCityCode(cityCode);
			button.setText(stop.getCityName());
		}
	}

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The hour is not padded and the minutes are, giving 8:05 or 17:30. The publish
			// methods append :00 to this text before parsing it.
			startTimeButton.setText(hourOfDay+":"+((minute<10) ? "0"+minute : minute));
		}
	};

	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The month is shifted from 0-based and nothing is padded, the same y-M-d form that
			// getDateString produces.
			weekButton.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
		}
	};
	
	final boolean isFormValid(){
		boolean valid = false;
		
		String lineName = lineNameEdit.getText().toString();
		String date = weekButton.getText().toString();
		String startTime = startTimeButton.getText().toString();
		String surplus = surplusPlaceButton.getText().toString();
		String avgMoney = avgMoneyEdit.getText().toString();
		String startStation = startStationEdit.getText().toString();
		String endStation=endStationEdit.getText().toString();
		String endLabel =  endCityButton.getText().toString();
		String startLabel = startCityButton.getText().toString();
		// When the two city labels differ, an empty station field is filled with its city's name,
		// so a line between cities can pass without exact addresses. The setText also feeds the
		// text watcher.
		if(!endLabel.equals(startLabel)){
			
			if(startStation.length() == 0){
				startStation = startCityButton.getText().toString();
				startStationEdit.setText(startStation);
			}
			if(endStation.length() == 0){
				endStation = endCityButton.getText().toString();
				endStationEdit.setText(endStation);
			}
		}
		// Both role branches require the same fields: line name, date, time, seats, fare and two
		// non-blank stations. Only the stations are trimmed, and the remark is optional.
		if(App.getUser().getRole() == 1){
			if(!(lineName.length()>0 &&
					date.length()>0 &&
					startTime.length()>0 &&
					surplus.length()>0 && 
					(startStation.trim().length()>0&&
					endStation.trim().length()>0)&&
					avgMoney.length()>0)){
				valid = false;
			}else{
				valid = true;
			}
		}else{
			if(!(lineName.length()>0 &&
				date.length()>0 &&
				startTime.length()>0 &&
				surplus.length()>0 && 
				avgMoney.length()>0 && 
				(startStation.trim().length()>0&&
				endStation.trim().length()>0))){
				valid = false;
			}else{
				valid = true;
			}
		}		
		return valid;
	}
	
	public static String formatWeekDays(int days){
		String str = "周";
		boolean atLeastOne = false;
		//已选的日子之后出现了未选的日子
		boolean hasGap = false;
		//空档之后又有已选的日子,即不连续
		boolean discontinuous = false;
		
		// Each chosen day adds its character and a separator. A chosen day that comes after an
		// unchosen one marks the set as not continuous.
		if((days & 0x01)==0x01){
			str += "一、";
			atLeastOne = true;
		}
		
			
			if((days & 0x02)==0x02){
				str += "二、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			if((days & 0x04)==0x04){
				str += "三、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			if((days & 0x08)==0x08){
				str += "四、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			if((days & 0x10)==0x10){
				str += "五、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			if((days & 0x20)==0x20){
				str += "六、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			if((days & 0x40)==0x40){
				str += "日、";
				if(hasGap) discontinuous = true;
				atLeastOne = true;
			}else if(atLeastOne){
				hasGap = true;
			}
			
			// Drops the trailing separator. With no bits set only 周 was there, so the result is
			// empty.
			str=str.substring(0,str.length()-1);
			
			//连续的多天显示为区间
			if(!discontinuous && str.contains("、")){
				// Keeps 周 and the first day, then adds 至周 and the last day. 31 turns 周一、二、三、四、五
				// into 周一至周五, while 0x05 stays 周一、三. Sunday with Monday (0x41) counts as not
				// continuous.
				str= str.substring(0,2)+"至周"+str.substring(str.length()-1);
			}
			
		return str;
	}
	
	/**
	 * Uses the start stop's city, falling back to the user's city when that is null, empty or
	 * reading the list throws.
	 */
	private String getDefaultCityCode(){
		String result = "";
		try{
			result = this.lineStops.get(0).getCityCode();
		}catch(Exception e){
			MyLog.logException(this, e);
		}
		if(result == null || result.length() == 0){
			result = App.getUser().getCity().getCityCode();
		}
		return result;
	}

	final void publishWithStopList(){
		String lineName = lineNameEdit.getText().toString();
		String startTime = startTimeButton.getText().toString();
		String surplus = surplusPlaceButton.getText().toString();
		String avgMoney = avgMoneyEdit.getText().toString();
		String remark = remarkEdit.getText().toString();
		
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("cityCode", this.getDefaultCityCode());
		form.put("username", App.getUser().getUsername());
		form.put("lineName",lineName);
		form.put("weekPeriod", this.weekPeriod);
		form.put("insurance", this.insuranceCheckBox.isChecked()?1:0);	
		
		// Only a one-off line sends startDate and is checked against now. The y-M-d text, the H:MM
		// time and :00 are parsed together, and a past time stops publishing before the stop list
		// is reordered.
		if(weekPeriod ==0){
			form.put("startDate", this.weekButton.getText());
			
			Date startDate = CommonUtils.parseDateTime(weekButton.getText()+" "+startTime+":00");
			if(startDate.before(new Date())){
				Toast.makeText(GroundPublisherActivity.this, "出发时间已过期", Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			form.put("weekPeriod",monthlyPeriod);
		}
		form.put("startTime", startTime);
		// The seat text is a count followed by one character, so 3人 sends 3.
		form.put("vacantSeat",Integer.parseInt(surplus.substring(0,surplus.length()-1)));

		// With neither box ticked, payForm keeps its last value, which starts at 1.
		if(this.cashCheckBox.isChecked() && this.tankaPayCheckBox.isChecked()){
			payForm = 3;
		}else if(this.tankaPayCheckBox.isChecked() && !this.cashCheckBox.isChecked()){
			payForm = 1;
		}else if(this.cashCheckBox.isChecked() && !this.tankaPayCheckBox.isChecked()){
			payForm = 2;
		}
		
		//确保第二个站点是终点
		if(this.lineStops.size()>1){
			// Moves the end from index 1 to the last slot, so start, end, A, B becomes start, A,
			// B, end. A server rejection reverses this in onPostExecute.
			LineStop sCache = this.lineStops.get(1);
			lineStops.remove(1);
			lineStops.add(sCache);
		}
		// Ids are zeroed before sending, and onPostExecute renumbers them 0 to n-1 when the server
		// rejects the line.
		for (LineStop s : lineStops) {
			s.setId(0);
		}
		
		form.put("payForm", payForm);
		form.put("cost", avgMoney);
		form.put("remark",remark);
		form.put("listMap", lineStops);
		new PublishTask().execute(form);
	}
	
	final void publishWithEndpoints(){
		String lineName = lineNameEdit.getText().toString();
		String startTime = startTimeButton.getText().toString();
		String surplus = surplusPlaceButton.getText().toString();
		String remark = remarkEdit.getText().toString();
		String avgMoney = avgMoneyEdit.getText().toString();
		
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("cityCode", this.getDefaultCityCode());
		form.put("username", App.getUser().getUsername());
		form.put("lineName",lineName);
		form.put("weekPeriod", this.weekPeriod);
		
			if(weekPeriod ==0){
				form.put("startDate", this.weekButton.getText());
				Date startDate = CommonUtils.parseDateTime(weekButton.getText()+" "+startTime+":00");
				if(startDate.before(new Date())){
					Toast.makeText(GroundPublisherActivity.this, "出发时间已过期", Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				form.put("weekPeriod",monthlyPeriod);
			}
		form.put("startTime", startTime);
		form.put("vacantSeat",Integer.parseInt(surplus.substring(0,surplus.length()-1)));
		
		// Sends the start and end as flat keys from entries 0 and 1, with districts only when
		// known. This form has no insurance entry and no listMap, which PublishTask adds only when
		// it has to geocode.
		LineStop startStop = this.lineStops.get(0);
		form.put("startKey",startStop.getBdPOIKey());
		form.put("startLatitude",startStop.getBdLatitude());
		form.put("startLongitude",startStop.getBdLongitude());
		if(startStop.getDistrict()!=null){
			form.put("startDistrict",startStop.getDistrict());
		}
		LineStop endStop = this.lineStops.get(1);
		form.put("endKey",endStop.getBdPOIKey());
		form.put("endLatitude",endStop.getBdLatitude());
		form.put("endLongitude",endStop.getBdLongitude());
		if(endStop.getDistrict()!=null){
			form.put("endDistrict",endStop.getDistrict());
		}
		if(this.cashCheckBox.isChecked() && this.tankaPayCheckBox.isChecked()){
			payForm = 3;
		}else if(this.tankaPayCheckBox.isChecked() && !this.cashCheckBox.isChecked()){
			payForm = 1;
		}else if(this.cashCheckBox.isChecked() && !this.tankaPayCheckBox.isChecked()){
			payForm = 2;
		}
		form.put("payForm", payForm);
		form.put("cost", avgMoney);
		form.put("remark",remark);
		new PublishTask().execute(form);
	}
	
	class PublishTask extends AsyncTask<HashMap<String, Object>, Void, RequestResult>{

		ProgressDialogStyle progressDialog = new ProgressDialogStyle(GroundPublisherActivity.this);		
		int attemptCount = 0;

		@Override
		protected RequestResult doInBackground(HashMap<String, Object>... maps) {
			UserLineApi api = new UserLineApi();
			RequestResult res = null;
			// Role 1 posts a passenger line and role 2 a car line. Any other role leaves the
			// result null, and onPostExecute's catch then shows the generic error toast.
			if(App.getUser().getRole() == 1){
				
				// If either end lacks a latitude, both ends are geocoded from key and city. E6
				// values are divided by a million, so 39915000 becomes 39.915. A missing point or
				// a non-positive latitude skips that end.
				if(lineStops.get(0).getBdLatitude()==0 || lineStops.get(1).getBdLatitude()==0){
					for (int i=0; i<2; i++) {
						GeoPoint point = CommonUtils.geocodeAddress(lineStops.get(i).getBdPOIKey(),MapUtils.getBdCityCode2(lineStops.get(i).getCityCode()));
						if(point == null || point.getLatitudeE6()<=0) continue;
						
						lineStops.get(i).setBdLatitude((double)point.getLatitudeE6()/1000000);
						lineStops.get(i).setBdLongitude((double)point.getLongitudeE6()/1000000);
						if(i==0){
							maps[0].put("startLatitude",(double)point.getLatitudeE6()/1000000);
							maps[0].put("startLongitude",(double)point.getLongitudeE6()/1000000);
						}else{
							maps[0].put("endLatitude",(double)point.getLatitudeE6()/1000000);
							maps[0].put("endLongitude",(double)point.getLongitudeE6()/1000000);
						}
						
					}
					// The updated stops are attached so the request carries the geocoded list
					// along with the flat keys.
					maps[0].put("listMap", lineStops);
				}	
				
				// giftEventId is sent only when the launching intent carries one.
				int giftEventId = getIntent().getIntExtra("giftEventId", -1);
				if(giftEventId != -1) maps[0].put("giftEventId", giftEventId);
				res = api.addPassengerLine(maps[0]);
	
			}else if(App.getUser().getRole() == 2){		
				// After publishWithStopList's reorder the end sits last. A missing latitude on the
				// first or last stop makes every stop be geocoded.
				if(lineStops.get(0).getBdLatitude()==0 || lineStops.get(lineStops.size()-1).getBdLatitude()==0){
					for (int i = 0; i < lineStops.size(); i++) {
						GeoPoint point = CommonUtils.geocodeAddress(lineStops.get(i).getBdPOIKey(),MapUtils.getBdCityCode2(lineStops.get(i).getCityCode()));
						if(point == null || point.getLatitudeE6()<=0) continue;
						
						lineStops.get(i).setBdLatitude((double)point.getLatitudeE6()/1000000);
						lineStops.get(i).setBdLongitude((double)point.getLongitudeE6()/1000000);
					}
					maps[0].put("listMap", lineStops);
				}
				
				int giftEventId = getIntent().getIntExtra("giftEventId", -1);
				if(giftEventId != -1) maps[0].put("giftEventId", giftEventId);
				
				res = api.addCarLine(maps[0]);		
			}
			return res;
		}
		
		protected void onPostExecute(RequestResult result) { 

			try{
				// On success a preference flag is set, and the returned lineList goes to the next
				// screen through App's global map. The form then closes.
				if(result.isCorrect()){
					PrefsWrapper wrapper = new PrefsWrapper(GroundPublisherActivity.this);
					wrapper.putBoolean("isShowTag", true);
					wrapper.close();
					
					List listMap = (List)result.getObj("lineList");
					App.getGlobalMap().put("publishListMap", listMap);
					Intent intent = new Intent();
					if(result.containsKey("lineId")){
						intent.putExtra("lineId",result.getString("lineId"));
					}
					intent.setClass(GroundPublisherActivity.this, PublishSucceedActivity.class);
					startActivity(intent);
					GroundPublisherActivity.this.finish();
				}else{
					Toast.makeText(GroundPublisherActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
					// The form stays open: the end goes back to second place and the stops get
					// their ids back, as the station edits find them.
					lineStops.add(1, lineStops.remove(lineStops.size() - 1));
					for (int i = 0; i < lineStops.size(); i++) lineStops.get(i).setId(i);
				}				
				
				progressDialog.dismiss();
				
			}catch(Exception e){
				progressDialog.dismiss();
				Toast.makeText(GroundPublisherActivity.this, "操作异常", Toast.LENGTH_SHORT).show();
			}
			
		}
		
		protected void onPreExecute(){
			// Runs on the UI thread before doInBackground, so the dialog is up while the request
			// runs.
			progressDialog = ProgressDialogStyle.create(GroundPublisherActivity.this);
			progressDialog.setMessage("正在发布...");
			progressDialog.show();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only result code 1 is handled, and any other code leaves the form unchanged.
		if (resultCode==1) {			
			if(requestCode == 0){
				// PublishAddPassListActivity answers the same request code with the whole list.
				ArrayList<LineStop> stopList = intent.getParcelableArrayListExtra("stopList");
				if (stopList != null) {
					// Renumbers the returned list so ids equal positions again, and new ids
					// continue from its size. Any stop without coordinates is then looked up at
					// once.
					for (int i = 0; i < stopList.size(); i++) stopList.get(i).setId(i);
					stopIdCounter = stopList.size();
					lineStops = stopList;
					startLocationLookup(-1);
				}
				// A map pick carries an index and a stop. The stop takes the id and position of
				// the one it replaces, and it is in the list before setText. The watcher therefore
				// sees an unchanged key and keeps the picked coordinates.
				int index = intent.getIntExtra("index", -1);
				LineStop stop = (LineStop)intent.getParcelableExtra("stop");
				if(index>=0 && stop!=null){
					stop.setId(index);
					int i = lineStops.indexOf(findStopById(index));
					lineStops.set(i, stop);
					
					((index == 0) ? startStationEdit : endStationEdit).setText(stop.getBdPOIKey());
					
					//更新对应的城市按钮
					if(index == 0){									
						startCityButton.setText(stop.getCityName());
					}else if(index == 1){
						endCityButton.setText(stop.getCityName());
					}
				}
				// Once the other end already has text, coordinates and distance are recomputed at
				// once, without the one-second wait.
				if(index == 1 && this.startStationEdit.getText().toString().length()>0){
					startLocationLookup(-1);
				}
				if(index == 0 && endStationEdit.getText().toString().length()>0){
					startLocationLookup(-1);
				}
			}else if(requestCode == 10){
				String cityCode = intent.getStringExtra("city_code");
				// -1 from the city list means the saved start place's city, or the user's city.
				// The end handler below also uses poi_0.
				if(cityCode.equals("-1")){
					UserPoi poi = loadSavedPoi(0);
					bindCityButton(startCityButton, this.lineStops.get(0), cityCodeOf(poi));
				}else{
					bindCityButton(startCityButton, this.lineStops.get(0), cityCode);
				}
				
				// The station text is cleared, and the watcher ignores blank text. The stop
				// becomes the city itself: its key is the city name and its coordinates are
				// zeroed, so the debounced lookup geocodes the city.
				startStationEdit.setText("");
				this.lineStops.get(0).setBdPOIKey(startCityButton.getText().toString());
				this.lineStops.get(0).setAddress("");
				this.lineStops.get(0).setBdLatitude(0);
				this.lineStops.get(0).setBdLongitude(0);
				startLocationLookup(new Date().getTime());
			}else if(requestCode == 11){				
				String cityCode = intent.getStringExtra("city_code");
				if(cityCode.equals("-1")){
					UserPoi poi = loadSavedPoi(0);
					bindCityButton(endCityButton, this.lineStops.get(1), cityCodeOf(poi));
				}else{
					bindCityButton(endCityButton, this.lineStops.get(1), cityCode);
				}
				
				endStationEdit.setText("");
				this.lineStops.get(1).setBdPOIKey(endCityButton.getText().toString());
				this.lineStops.get(1).setAddress("");
				this.lineStops.get(1).setBdLatitude(0);
				this.lineStops.get(1).setBdLongitude(0);
				startLocationLookup(new Date().getTime());
			}
		}
	}
	
	/**
	 * Month and day are not padded. Adding one day lets Calendar roll into the next month or year.
	 */
	String getDateString(boolean nextDay){
		Calendar cd= Calendar.getInstance();
		if(nextDay){
			cd.add(Calendar.DAY_OF_MONTH, 1);
		}
		int year=cd.get(Calendar.YEAR);
		int month=cd.get(Calendar.MONTH)+1;
		int day=cd.get(Calendar.DAY_OF_MONTH);
		return year+"-"+month+"-"+day;
	}
	
	AutoCompleteTextView currentStationEdit;
	/**
	 * Only afterTextChanged acts, so every edit, including setText from code, reaches
	 * onStationTextChanged with the field it watches.
	 */
	class AutoCompTextWatcher implements TextWatcher{
		
		AutoCompleteTextView stationEdit;
		public AutoCompTextWatcher(AutoCompleteTextView stationEdit) {
			this.stationEdit = stationEdit;
		}
		
		@Override
		public void onTextChanged(CharSequence sequence, int start, int before,
				int count) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			onStationTextChanged(stationEdit);
			
		}
		
	}
	
	private void onStationTextChanged(AutoCompleteTextView stationEdit) {
		this.currentStationEdit = stationEdit;
		// Blank text is ignored, so clearing a field keeps the stop's previous key and
		// coordinates.
		if(stationEdit.getText().toString().trim().length()==0)
			return;
		
		// The tag is used as an id here and as a list position a few lines below, and the two
		// agree only while ids equal positions.
		LineStop stop = findStopById((Integer)stationEdit.getTag());
		boolean sameKey = stationEdit.getText().toString().equals(stop.getBdPOIKey());
		stop.setBdPOIKey(stationEdit.getText().toString());
			// Changed text of two or more characters clears the coordinates and schedules a
			// debounced geocode; otherwise only the hint is refreshed.
			if(!sameKey && currentStationEdit.getText().toString().length()>1){		
				stop = lineStops.get((Integer)currentStationEdit.getTag());
				stop.setBdLatitude(0.0);
				stop.setBdLongitude(0.0);
				stop.setBdPOIKey(stationEdit.getText().toString());
				startLocationLookup(new Date().getTime());
			}else{
				// This branch always refreshes the start field's suggestions, whichever field
				// changed.
				updateStationHint(0);
			}
			// A POI search in the user's city runs on every non-blank change. The shared
			// searchResults is replaced or set to null, and only a successful result refreshes the
			// field that was edited.
			final String query = stationEdit.getText().toString();
			final int editId = (Integer)stationEdit.getTag();
			new Thread(new Runnable(){
				@Override
				public void run() {
					try{
							RequestResult result = MapUtils.bdPoiSearch(query, App.getUser().getCity().getBdCityCode());
							
							if(result.isCorrect() && result.containsKey("results")){
								searchResults = (List<AutoCompeliteSearchData>)result.getObj("results");
								updateStationHint(editId);
							}else{
								searchResults = null;
							}
					}catch(Exception e){
						searchResults = null;
					}					
				}						
			}).start();		
	}

	String STATION_LABEL;
	
	final void updateStationHint(final int id){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				String footerTxt = "";
				// Any id other than 0 selects the end field. The adapter is replaced only while
				// searchResults holds results.
				AutoCompleteTextView stationEdit = (id == 0) ? startStationEdit : endStationEdit;
				if(searchResults != null) stationEdit.setAdapter(new PublishEditAdapter(searchResults, GroundPublisherActivity.this));
				
				if(STATION_LABEL != null && STATION_LABEL.length() > 0){
					footerTxt = "<font color='#41D22C'>"+stationEdit.getText().toString()+"</font>";
				}else{
					footerTxt = "<font color='red'>"+STATION_LABEL+"</font>";
				}
				
				footerTxt += "的往返线会更方便乘客,请补充出发和到达地址。";
			}
		});
	}
	
	/**
	 * Reads JSON saved under poi_ plus the label, for example poi_0 for the start. No stored value
	 * returns null, and if fromJson throws, the object already created is returned instead of
	 * null.
	 */
	private UserPoi loadSavedPoi(int markLabel){
		UserPoi poi = null;
		try{
			PrefsWrapper prefs = new PrefsWrapper(this);
			String value = prefs.getString("poi_" + markLabel, false);
			prefs.close();
			if(value != null && value.length() > 0){
				poi = new UserPoi();
				poi.fromJson(value);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return poi;
	}
	
	int stopIdCounter = 0;
	long lastTimestamp = 0;
	private void startLocationLookup(final long timestamp){
		// Each call stores its token, and a running lookup stops at its next check once a call
		// with a larger token has started. Timed calls pass the current time, so newer typing
		// cancels older lookups. -1 cancels nothing, but any later timed call cancels it.
		lastTimestamp = timestamp;
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					if(timestamp != -1){
						// Timed calls wait one second, so fast typing keeps restarting the wait
						// and only the last call geocodes.
						Thread.sleep(1000);
					}
					
					// Only stops with a key and a missing coordinate are geocoded. A missing point
					// or a non-positive latitude leaves the stop unchanged.
					for (LineStop stop : lineStops) {
						if(lastTimestamp > timestamp) break;
						if(stop.getBdLatitude() != 0 && stop.getBdLongitude() != 0) continue;
						if(stop.getBdPOIKey() == null || stop.getBdPOIKey().length() == 0) continue;
						
						GeoPoint point = CommonUtils.geocodeAddress(stop.getBdPOIKey(),MapUtils.getBdCityCode2(stop.getCityCode()));
						if(lastTimestamp > timestamp){
							break;
						}
						if(point == null || point.getLatitudeE6() <= 0){
							continue;
						}
						stop.setBdLatitude((double)point.getLatitudeE6()/1000000);
						stop.setBdLongitude((double)point.getLongitudeE6()/1000000);
					}
					
					if(lastTimestamp > timestamp){
						return;
					}
					
					// Distance needs both of the first two entries located. Otherwise the shown
					// distance and fare keep their old values.
					if (lineStops.size() == 0 ||
							lineStops.get(0).getBdLatitude()==0 || lineStops.get(0).getBdLongitude() == 0 ||
							lineStops.get(1).getBdLatitude() == 0 || lineStops.get(1).getBdLongitude()==0){
						return;
					}
					
					if(lastTimestamp > timestamp){
						return;
					}
					
					RequestResult result = MapUtils.getPathDistance(lineStops.get(0).getBdLatitude(), lineStops.get(0).getBdLongitude(),
							 lineStops.get(1).getBdLatitude(), lineStops.get(1).getBdLongitude());
					if(lastTimestamp > timestamp){
						return;
					}
					if(!result.isCorrect()) return;
					int placeholder = 0;							
					double distanceInMeters = result.getDouble("distance");
					// Meters are truncated to whole kilometers, and under 1 km nothing is shown.
					final int distanceInKilometers = (int)(distanceInMeters / 1000);
					if(distanceInKilometers < 1) return;
					placeholder = distanceInKilometers / 30;
					// Each 30-km block adds 150, which is 30 times 5, so both branches give 100
					// plus 5 per kilometer. 12 km gives 160, and 45 km gives 150 + 100 + 75 = 325.
					final int cost = placeholder * 150 + 100 + (placeholder > 0 ? distanceInKilometers % 30 * 5 : distanceInKilometers * 5);
					if(lastTimestamp > timestamp){
						return;
					}
					// Views change only on the UI thread, and the suggested fare replaces whatever
					// was typed in the fare field.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							distanceTextView.setText(distanceInKilometers+"公里");
							avgMoneyEdit.setText("¥" + CommonUtils.formatFare(cost));
						}
					});
				}catch(Exception e){
					
				}	
			}				
		}).start();
	}
	
	
	class LoadDefaultLineFromServer {
	}
	
}

/*
 * Shows a booking form for one line, where the passenger picks a seat count and a payment kind,
 * sees the running total, and submits an order to the server. onCreate reads payForm, vacantSeat,
 * cost and lineId from the intent extras. It starts background loads of the carbon card balance,
 * the Alipay settings and the saved insured people, then wires the widgets. Submitting stores
 * orderParams and runs AddOrderTask; a 4117 reply charges the shortfall through AliPayTask, whose
 * result reaches payHandler, and the success status resubmits the same orderParams.
 */
package com.briverel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.common.AliPayClient;
import com.briverel.common.ConnectivityChecker;
import com.briverel.common.DialogUtils;
import com.briverel.common.PayResult;
import com.briverel.common.RsaSigner;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.hessian.UserApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.PrefsWrapper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class OldPassengerAddOrderActivity extends BaseActivity {

	private Button addButton;
	private Button decreaseButton;
	private Button submitButton;
	private Button insuranceInfoButton;
	/**
	 * Pay mode from the intent: 2 leaves only the cash radio, 1 leaves only the tanka radio, and
	 * any other value shows both with tanka checked.
	 */
	private int payForm;
	RadioButton cashRadio;
	RadioButton tankaRadio;
	EditText remarkEdit;
	EditText countEdit;
	/**
	 * Upper bound for the seat count, enforced by the countEdit text watcher.
	 */
	int vacantSeat;
	/**
	 * Price of one seat; every total shown is cost times the count in countEdit.
	 */
	int cost;
	int lineId;
	private TextView cashText;
	private TextView insuranceWarnText;
	private ImageView insuranceLineImage;
	private Button insurancePeopleButton;
	/**
	 * People currently chosen for insurance, sent to and returned from InsurancePeopleActivity.
	 */
	ArrayList<InsurancePeople> insurancePeople;
	/**
	 * People returned by getInsured; LoadData preselects the first of them.
	 */
	ArrayList<InsurancePeople> insuranceHistory;
	private LinearLayout insuranceLayout;
	ProgressDialog progressDialog = null;
	/**
	 * Suffix appended to every total in costText; the radio listeners switch it.
	 */
	String currencyUnit = "拼币";
	/**
	 * Kept as a field so payHandler can resubmit the same order after a successful top-up.
	 */
	Map<String, Object> orderParams;
	TextView costText;
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.old_passenger_add_order_activity);
		lastCreated = this;
		loadCarbonCard();
		// getExtras() is null when the intent carries no extras, so this screen must be started
		// with a bundle; an absent key reads as 0.
		payForm = this.getIntent().getExtras().getInt("payForm");
		vacantSeat = this.getIntent().getExtras().getInt("vacantSeat");
		cost = this.getIntent().getExtras().getInt("cost");
		lineId = this.getIntent().getExtras().getInt("lineId");
		bindViews();
		setupViews();

		loadPayInfo();
		// setInsuranceVisible(true) only hides the warning text, so these three views stay hidden
		// for any payForm.
		insuranceLayout.setVisibility(View.GONE);
		insuranceInfoButton.setVisibility(View.GONE);
		insuranceLineImage.setVisibility(View.GONE);

		// LoadData fills insuranceHistory and preselects its first person on
		// insurancePeopleButton.
		new LoadData().execute();
	}

	/**
	 * Balance written by the loadCarbonCard worker thread and read in handleResult to size the
	 * top-up; it stays 0 until the first fetch completes.
	 */
	private double carbonCard = 0;

	/**
	 * Shows a progress dialog, fetches the balance on a new thread, saves it under carbon_card
	 * unless the fetch reports -1, then dismisses the dialog from that same thread.
	 */
	private void loadCarbonCard() {
		final ProgressDialogStyle dialog = ProgressDialogStyle.create(this);
		dialog.setMessage("正在加载支付信息...");
		dialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				PayApi payApi = new PayApi();
				carbonCard = payApi.getCarbonCard(App.getUser().getUsername());
				// -1 means the balance could not be fetched
				if (carbonCard != -1) {
					PrefsWrapper prefwrapper = new PrefsWrapper(
							OldPassengerAddOrderActivity.this);
					prefwrapper.putDouble("carbon_card", carbonCard);
					prefwrapper.close();
				}
				dialog.dismiss();
			}
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the balance each time the screen returns, for example after a payment made
		// elsewhere.
		loadCarbonCard();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only when it still points here, so a newer instance
		// registered before this one is destroyed keeps its entry.
		if (lastCreated == this) {
			lastCreated = null;
		}
		super.onDestroy();
	}

	private void bindViews() {
		addButton = (Button) findViewById(R.id.passenger_add_order_add_button);
		decreaseButton = (Button) findViewById(R.id.passenger_add_order_decrease_button);
		cashRadio = (RadioButton) findViewById(R.id.passenger_add_order_cash_button);
		tankaRadio = (RadioButton) findViewById(R.id.passenger_add_order_tanka_button);
		submitButton = (Button) findViewById(R.id.passenger_add_order_button);
		costText = (TextView) findViewById(R.id.passenger_add_order_cost);
		countEdit = (EditText) findViewById(R.id.passenger_add_order_count_edit);
		remarkEdit = (EditText) findViewById(R.id.passenger_add_order_remark);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);

		insuranceLayout = (LinearLayout) findViewById(R.id.layout_insurance);
		insuranceInfoButton = (Button) findViewById(R.id.btn_insurance_info);
		insuranceWarnText = (TextView) findViewById(R.id.txt_insurance_warn);
		insuranceLineImage = (ImageView) findViewById(R.id.img_line_insurance);
		insurancePeopleButton = (Button) findViewById(R.id.btn_insurance_people);

		cashText = (TextView) findViewById(R.id.passenger_add_order_cash_text);

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void setupViews() {
		// Chooses which radios exist for the pay mode; the checked radio also sets the unit and
		// whether the insurance warning shows.
		if (payForm == 2) {
			tankaRadio.setVisibility(View.GONE);
			cashRadio.setChecked(true);
			currencyUnit = "元";
			setInsuranceVisible(false);
		} else if (payForm == 1) {

			cashRadio.setVisibility(View.GONE);
			cashText.setVisibility(View.GONE);
			tankaRadio.setChecked(true);
			currencyUnit = "拼币";
			setInsuranceVisible(true);
		} else {
			tankaRadio.setChecked(true);
			setInsuranceVisible(true);
		}
		// Starts the total at the price of one seat.
		costText.setText(cost + currencyUnit);

		// countEdit is made non-clickable with no cursor; the add and decrease buttons set its
		// text.
		countEdit.setClickable(false);
		countEdit.setCursorVisible(false);
		// Checking cash switches to the 元 unit and shows the insurance warning; unchecking
		// restores 拼币. parseInt needs digits in countEdit, and an empty field throws
		// NumberFormatException.
		cashRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					currencyUnit = "元";
					setInsuranceVisible(false);
				} else {
					currencyUnit = "拼币";
					setInsuranceVisible(true);
				}
				costText.setText(cost
						* Integer.parseInt(countEdit.getText().toString())
						+ currencyUnit);
			}
		});

		// Only switches the unit and recomputes the total; insurance visibility is set solely by
		// the cash listener.
		tankaRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					currencyUnit = "拼币";
				} else {
					currencyUnit = "元";
				}
				costText.setText(cost
						* Integer.parseInt(countEdit.getText().toString())
						+ currencyUnit);
			}
		});

		costText.setText(cost + currencyUnit);

		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field becomes 1, otherwise the count rises by one, e.g. "3" becomes "4"
				// and with cost 15 the total reads 60. setText runs the text watcher
				// synchronously, so an over-limit value is already clamped before the total is
				// parsed below.
				if (countEdit.getText().length() == 0) {
					countEdit.setText("1");
				} else {
					int pc = Integer
							.parseInt(countEdit.getText().toString());
					countEdit.setText(String.valueOf((pc + 1)));
				}
				costText.setText(Integer.parseInt(countEdit.getText()
						.toString())
						* cost + currencyUnit);
			}
		});
		decreaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field only shows a toast. The count never drops below 1: at 1 the text
				// is kept and the total is simply redrawn.
				if (countEdit.getText().length() == 0) {
					Toast.makeText(OldPassengerAddOrderActivity.this, "您还没有添加人数",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					int pc = Integer
							.parseInt(countEdit.getText().toString());
					if (pc > 1) {
						countEdit.setText(String.valueOf((pc - 1)));

					}
				}
				costText.setText(Integer.parseInt(countEdit.getText()
						.toString())
						* cost + currencyUnit);
			}
		});
		countEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A count above vacantSeat is set back by one. That setText re-enters this watcher
				// with the lower value, which then passes. Example: vacantSeat 3, add from 3 gives
				// 4, the watcher resets it to 3 and the add handler prices 3 seats.
				if (countEdit.getText().length() > 0) {
					int number = Integer.parseInt(s.toString());
					if (number > vacantSeat) {
						Toast.makeText(OldPassengerAddOrderActivity.this, "人数超限",
								Toast.LENGTH_SHORT).show();
						countEdit.setText(String.valueOf((number - 1)));
					}
				}
			}
		});
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// payStyle is 1 for tanka, 2 for cash, and 0 if neither radio is checked; an empty
				// count is sent as 0.
				int payStyle = 0;
				int count = 0;
				if (tankaRadio.isChecked()) {
					payStyle = 1;
				} else if (cashRadio.isChecked()) {
					payStyle = 2;
				}
				if (!countEdit.getText().toString().equals("")) {
					count = Integer
							.parseInt(countEdit.getText().toString());
				}

				// Stored in the field rather than a local so that payHandler can submit the same
				// order again after payment.
				orderParams = new HashMap<String, Object>();
				orderParams.put("payForm", payStyle);
				orderParams.put("count", count);
				orderParams.put("remark", remarkEdit.getText().toString());
				orderParams.put("lineId", lineId);

				AddOrderTask addOrderTask = new AddOrderTask();
				addOrderTask.execute(orderParams);
			}
		});

		insuranceInfoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(OldPassengerAddOrderActivity.this,
						CenterFAQActivity.class);
				intent.putExtra("title", "保险说明");
				intent.putExtra("content_id", R.string.insurance_info);
				startActivity(intent);
			}
		});

		insurancePeopleButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(OldPassengerAddOrderActivity.this,
						InsurancePeopleActivity.class);
				// Empty lists are sent instead of null ones, so the picker always receives both
				// extras.
				if (insurancePeople == null) {
					insurancePeople = new ArrayList<InsurancePeople>();
				}
				if (insuranceHistory == null) {
					insuranceHistory = new ArrayList<InsurancePeople>();
				}
				intent.putParcelableArrayListExtra("insurance_people",
						insurancePeople);
				intent.putParcelableArrayListExtra("insurance_history",
						insuranceHistory);
				// place is the current seat count; parseInt needs countEdit to be non-empty here.
				intent.putExtra("place",
						Integer.parseInt(countEdit.getText().toString()));
				startActivityForResult(intent, 1);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Checks resultCode, not requestCode, and replaces the chosen list with the one returned
		// by the picker.
		if (resultCode == 1) {
			insurancePeople = data
					.getParcelableArrayListExtra("insurance_people");
			showInsurancePeople();
		}

	}

	/** The screen created last, for the static refreshInsurancePeople. */
	private static OldPassengerAddOrderActivity lastCreated;

	/** Called by the selected-people list after a removal. */
	public static void refreshInsurancePeople() {
		if (lastCreated != null) {
			lastCreated.showInsurancePeople();
		}
	}

	/**
	 * Joins the chosen names with "、" and drops the final separator, e.g. [A, B] gives "A、B". A
	 * null or empty list clears the button text.
	 */
	final void showInsurancePeople() {
		String insurancePeopleName = "";
		if (insurancePeople != null) {
			for (InsurancePeople insuranceTemp : insurancePeople) {
				insurancePeopleName += insuranceTemp.getName() + "、";
			}
			// strip the trailing separator
			if (insurancePeopleName.length() > 0) {
				insurancePeopleName = insurancePeopleName.substring(0,
						insurancePeopleName.length() - 1);
			}
		}
		insurancePeopleButton.setText(insurancePeopleName);
	}

	/**
	 * true only hides the warning text; false hides the insurance layout, info button and line
	 * image and shows the warning.
	 */
	final void setInsuranceVisible(boolean visible) {
		if (visible) {

			insuranceWarnText.setVisibility(View.GONE);
		} else {
			insuranceLayout.setVisibility(View.GONE);
			insuranceInfoButton.setVisibility(View.GONE);
			insuranceLineImage.setVisibility(View.GONE);
			insuranceWarnText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Submits orderParams for the current user. onPreExecute replaces the field-initialised dialog
	 * with a styled one that handleResult dismisses on every path.
	 */
	class AddOrderTask extends AsyncTask<Map<String, Object>, Void, RequestResult> {
		ProgressDialogStyle dialog = new ProgressDialogStyle(OldPassengerAddOrderActivity.this);

		@Override
		protected RequestResult doInBackground(
				Map<String, Object>... params) {
			// params[0] is the map built by the submit button or resent by payHandler.
			return requestAddOrder(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {

			this.handleResult(result);

		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(OldPassengerAddOrderActivity.this);
			dialog.setMessage("正在预约...");
			dialog.show();

		}

		protected RequestResult requestAddOrder(
				Map<String, Object>... params) {
			String username = App.getUser().getUsername();
			UserLineApi api = new UserLineApi();
			return api.addOrder(username,  params[0]);
		}

		protected void handleResult(RequestResult result) {
			try {
				// Success returns RESULT_OK and closes the screen; the toast still shows because
				// it is tied to the application's toast queue, not to this window.
				if (result.isCorrect()) {
					setResult(Activity.RESULT_OK);
					finish();
					Toast.makeText(OldPassengerAddOrderActivity.this,
							result.getMsg(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(OldPassengerAddOrderActivity.this,
							result.getMsg(), Toast.LENGTH_SHORT).show();

					// not enough balance: top up the difference via Alipay
					if (result.getCode() == 4117) {

						ConnectivityChecker connectivityChecker = new ConnectivityChecker(
								OldPassengerAddOrderActivity.this);
						connectivityChecker.isConnected();

						double payCost = cost
								* Integer.parseInt(countEdit
										.getText().toString()) - carbonCard;
						String payName = "充值" + payCost + "元";
						String payDescription = payCost + "元";
						AliPayTask aliPayTask = new AliPayTask();
						aliPayTask.execute(String.valueOf(payCost), payName,
								payDescription);
					}
				}
				dialog.dismiss();
			} catch (Exception e) {
				dialog.dismiss();
				Toast.makeText(OldPassengerAddOrderActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	static String logTag = "HuaBa";

	/**
	 * Builds and registers an Alipay order off the UI thread, then signs it and hands it to
	 * AliPayClient on the UI thread. The payment outcome arrives later in payHandler.
	 */
	public class AliPayTask extends
			AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle dialog = new ProgressDialogStyle(OldPassengerAddOrderActivity.this);

		@Override
		protected RequestResult doInBackground(String... params) {
			return fetchOrderInfo(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			this.handlePayResult(result);
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialogStyle.create(OldPassengerAddOrderActivity.this);
			dialog.setMessage("Loding...");
			dialog.show();
		}

		/**
		 * Stores the order string in payOrderInfo and returns null, so handlePayResult always
		 * receives null and reads the field instead.
		 */
		protected RequestResult fetchOrderInfo(String... params) {
			payOrderInfo = buildOrderInfo(params[0], params[1], params[2]);
			return null;
		}

		protected void handlePayResult(RequestResult result) {
			ConnectivityChecker connectivityChecker = new ConnectivityChecker(
					OldPassengerAddOrderActivity.this);
			if (connectivityChecker.isConnected()) {

				// Stops before signing when payInfo lacks a partner or seller.
				if (!isPayInfoValid()) {
					DialogUtils.showAlert(
							OldPassengerAddOrderActivity.this,
							"提示", "缺少partner或者seller", R.drawable.infoicon);
					dialog.dismiss();
					return;
				}
				try {

					// buildOrderInfo returns "" when the server refuses to register the trade.
					if (payOrderInfo.equals("")) {
						Toast.makeText(OldPassengerAddOrderActivity.this,
								"加载信息失败,请重试.!", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						return;
					}

					String signType = getSignType();

					String signContent = signOrder(signType, payOrderInfo);
					Log.v("sign:", signContent);
					// The signature is URL-encoded with the one-argument encode, which uses the
					// platform default charset, before being quoted into the sign field.
					String encSignString = URLEncoder.encode(signContent);
					// Final request string: the order pairs, then sign="…", then sign_type="RSA".
					String info = payOrderInfo + "&sign=" + "\"" + encSignString
							+ "\"" + "&" + getSignType();

					Log.v("orderInfo:", info);

					AliPayClient aliPayClient = new AliPayClient();
					// The handler's case 1 is the only message it acts on.
					if (aliPayClient.pay(info, payHandler, 1,
							OldPassengerAddOrderActivity.this)) {

						dismissLoadingDialog();

					}

				} catch (Exception e) {

					Toast.makeText(OldPassengerAddOrderActivity.this,
							R.string.remote_call_failed, Toast.LENGTH_SHORT)
							.show();

				}
				dialog.dismiss();
			} else {
				dialog.dismiss();
			}

		}
	}

	/**
	 * Written on AliPayTask's background thread and read in its onPostExecute.
	 */
	private String payOrderInfo;

	// Returns an empty string when the server rejects the trade registration
	public String buildOrderInfo(String price, String name, String desc) {

		String outTradeNo = generateOutTradeNo();

		String orderInfo = "partner=" + "\"" + payInfo.get("PARTNER").toString()
				+ "\"";

		orderInfo += "&";
		orderInfo += "seller=" + "\"" + payInfo.get("SELLER").toString() + "\"";

		orderInfo += "&";
		orderInfo += "out_trade_no=" + "\"" + outTradeNo + "\"";

		orderInfo += "&";
		orderInfo += "subject=" + "\"" + name + ","
				+ App.getUser().getUsername() + "\"";

		orderInfo += "&";
		orderInfo += "body=" + "\"" + desc + "\"";

		orderInfo += "&";
		orderInfo += "total_fee=" + "\"" + price + "\"";

		orderInfo += "&";
		orderInfo += "notify_url=" + "\""
				+ payInfo.get("ALIPAY_ACTION").toString()
				+ "\"";

		// Registers the trade number and price with the app server for this user before the order
		// string is handed out.
		if (!requestAliPay(outTradeNo, price)) {
			return "";
		}

		return orderInfo;
	}

	/**
	 * Takes the 10-character MMddHHmmss timestamp, appends the decimal form of a random int (which
	 * may start with a minus sign) and keeps the first 15 characters, i.e. the timestamp plus the
	 * first five characters of the number.
	 */
	String generateOutTradeNo() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = dateFormat.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * Returns true only when the server's result reports success; the call runs on the caller's
	 * thread, which here is AliPayTask's background thread.
	 */
	public boolean requestAliPay(String outTradeNo, String price) {
		UserApi userApi = new UserApi();
		RequestResult result = userApi.aliPay(App.getUser().getUsername(),
				outTradeNo, price);
		return result.isCorrect();
	}

	/**
	 * Filled by the loadPayInfo thread and stays null until then. Its PARTNER, SELLER,
	 * ALIPAY_ACTION and RSA_PRIVATE entries are read on this screen.
	 */
	Map<String, Object> payInfo = null;

	/**
	 * A null payInfo counts as valid here; only an empty partner or seller makes this return
	 * false.
	 */
	private boolean isPayInfoValid() {
		if (payInfo != null) {
			String partner = payInfo.get("PARTNER").toString();

			String seller = payInfo.get("SELLER").toString();

			if (partner == null || partner.length() <= 0 || seller == null
					|| seller.length() <= 0) {
				return false;
			}
		}
		return true;
	}

	String getSignType() {
		return "sign_type=" + "\"" + "RSA" + "\"";
	}

	/**
	 * Signs the content with the RSA_PRIVATE entry of payInfo through RsaSigner.
	 */
	String signOrder(String signType, String content) {
		return RsaSigner.sign(content, payInfo
				.get("RSA_PRIVATE").toString());
	}

	private ProgressDialog loadingDialog = null;

	/**
	 * Dismisses and forgets loadingDialog when it exists, and logs any exception from dismissing
	 * instead of propagating it.
	 */
	void dismissLoadingDialog() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the Alipay settings on a new thread, keeps them in payInfo and also caches them
	 * app-wide under the key payInfo.
	 */
	private void loadPayInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				PayApi payApi = new PayApi();
				RequestResult result = payApi.getAliPayInfo();
				payInfo = (Map<String, Object>) result.getObj("payInfo");
				App.getCache().put("payInfo", payInfo);
			}
		}).start();
	}

	// Receives the Alipay result string and extracts its resultStatus
	private Handler payHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				// msg.obj is read as a String before the switch, so any other object type throws
				// and is caught by the outer block.
				String ret = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					dismissLoadingDialog();
					DialogUtils.showMessage(logTag, ret);

					try {
						// Takes the text between "resultStatus={" and "};memo=". For
						// "resultStatus={1234};memo={}", start is 0, codeLen is 14 and end is 18,
						// so the status is "1234". A missing marker gives -1 and substring throws,
						// which shows the raw string in an alert.
						int start = ret.indexOf("resultStatus=");
						int end = ret.indexOf("};memo=");
						int codeLen = "resultStatus={".length();

						String status = ret.substring(codeLen + start, end);

						PayResult payResult = new PayResult(ret);
						payResult.parse();

						// On this status the app flags need_update_balance in preferences and,
						// once the dialog is confirmed, resubmits the stored orderParams so the
						// order can be paid from the topped-up balance.
						if (status.equals("9000")) {
							PrefsWrapper wrapper = new PrefsWrapper(
									OldPassengerAddOrderActivity.this);
							wrapper.putBoolean(
									"need_update_balance",
									true);
							wrapper.close();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									OldPassengerAddOrderActivity.this);
							builder.setIcon(R.drawable.infoicon);
							builder.setTitle("提示");
							builder.setMessage("支付成功。");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											new AddOrderTask().execute(orderParams);
										}
									});
							builder.show();

						} else {

							// Any other status only shows a failure alert; the order is not
							// resubmitted.
							DialogUtils.showAlert(
									OldPassengerAddOrderActivity.this, "提示",
									 "支付失败。",
									R.drawable.infoicon);
						}
					} catch (Exception e) {
						e.printStackTrace();
						DialogUtils.showAlert(OldPassengerAddOrderActivity.this,
								"提示", ret, R.drawable.infoicon);
					}
					break;
				}
				}
				// Passed to Handler's own handleMessage after the switch.
				super.handleMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		};
	};

	/**
	 * Loads the user's saved insured people. Its dialog is created when the task is constructed on
	 * the UI thread in onCreate.
	 */
	class LoadData extends AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle dialog = ProgressDialogStyle.create(OldPassengerAddOrderActivity.this);

		@Override
		protected RequestResult doInBackground(String... params) {
			return fetchInsured(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			this.handleInsured(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setMessage("正在加载...");
			dialog.show();
		}

		protected RequestResult fetchInsured(String... params) {
			UserApi userApi = new UserApi();
			RequestResult result = userApi.getInsured(App.getUser()
					.getUsername());
			return result;
		}

		protected void handleInsured(RequestResult result) {
			// On a failed result or an empty list nothing is preselected; the dialog is dismissed
			// either way.
			if (result.isCorrect()) {
				insuranceHistory = (ArrayList<InsurancePeople>) result
						.getObj("insurance_people");
				if (insuranceHistory != null && insuranceHistory.size() > 0) {
					// Preselects only the first saved person and shows that name on the button.
					insurancePeople = new ArrayList<InsurancePeople>();
					insurancePeople.add(insuranceHistory.get(0));

					insurancePeopleButton.setText(insuranceHistory.get(0)
							.getName());
				}
			}
			dialog.dismiss();
		}
	}
}

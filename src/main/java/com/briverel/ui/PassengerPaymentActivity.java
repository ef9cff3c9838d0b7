/*
 * Shows a passenger the cost of one carpool order and lets them confirm payment with a rating and
 * a remark. On creation it reads the order id, car owner and state from the launching intent.
 * GetData then loads the order in the background and stores it in the order field. The pay button
 * does nothing until that order is loaded; a click builds a CarRating, and UpdateOrder submits the
 * order update, posting the rating only if the update succeeds. On success the static carpool
 * buttons are refreshed and the screen closes.
 */
package com.briverel.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.CarRating;
import com.briverel.api.model.Order;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.RatingApi;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;

import java.util.Map;

public class PassengerPaymentActivity extends BaseActivity {
	private ImageButton backButton;
	private String currencyUnit = "元";
	private Button paymentButton;
	private TextView paymentMsg;
	RadioGroup ratingGroup;
	EditText remarkText;
	int orderId;
	String carowner;
	private String lineId;
	private int state;
	/**
	 * These two buttons are never assigned in this class; after a successful payment both are
	 * passed to CommonUtils.updateCarpoolButtons with the value 20.
	 */
	public static Button firstButton;
	public static Button secondButton;
	ProgressDialog progressDialog = null;
	Order order = null;
	Map<String, Object> extras;
	private int userRole;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_payment_activity);
		// getExtras() must not be null here; a missing int key reads as 0 and a missing string key
		// reads as null.
		orderId = this.getIntent().getExtras().getInt("orderId");
		carowner = this.getIntent().getExtras().getString("carowner");
		state = this.getIntent().getExtras().getInt("state");
		initViews();
		bindListeners();
		// The empty CarRating array is only a placeholder; loadOrder ignores it and fetches the
		// order by the orderId field.
		new GetData().execute(new CarRating[0]);
	}

	private void initViews() {
		paymentButton = (Button) findViewById(R.id.passenger_payment_button);
		paymentMsg = (TextView) findViewById(R.id.passenger_payment_msg);
		ratingGroup = (RadioGroup) findViewById(R.id.group_rating);
		remarkText = (EditText) findViewById(R.id.passenger_payment_remark);
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void bindListeners() {
		paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked radio button sets the score: normal gives 3, bad gives 1, and any
				// other id keeps the default 5, including -1 when nothing is checked.
				int rate = 5;
				int rateId = ratingGroup.getCheckedRadioButtonId();
				if (rateId == R.id.radio_rating_normal)
					rate = 3;
				else if (rateId == R.id.radio_rating_bad)
					rate = 1;
				// Only a successful GetData sets order, so clicks before loading finishes or after
				// a failed load are ignored.
				if (order == null)
					return;
				CarRating cr = new CarRating();
				cr.setOrderId(orderId);
				cr.setLineId(order.getLineId());
				cr.setPassenger(App.getCurrentUser().getUsername());
				cr.setCarowner(carowner);
				cr.setRate(rate);
				cr.setComment(remarkText.getText().toString());
				// The rating is passed as the task argument so that submitOrder can hand params[0]
				// to the rating API.
				new UpdateOrder().execute(new CarRating[] { cr });
			}
		});
	}
	class GetData extends AsyncTask {
		/**
		 * onPreExecute replaces this with the dialog from ProgressDialogStyle.create, which is the
		 * one shown and later dismissed.
		 */
		ProgressDialogStyle progressStyle = new ProgressDialogStyle(PassengerPaymentActivity.this);

		@Override
		protected Object doInBackground(Object... params) {
			return loadOrder((CarRating[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleOrderResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			progressStyle = ProgressDialogStyle.create(PassengerPaymentActivity.this);
			progressStyle.setMessage("正在获取数据...");
			progressStyle.show();
		}

		protected RequestResult loadOrder(CarRating... params) {
			UserLineApi lineApi = new UserLineApi();
			RequestResult res = lineApi.getOrder(orderId);
			return res;
		}

		protected void handleOrderResult(RequestResult res) {
			try {
				// Any exception here, such as a null result, is caught below, so the dialog is
				// still dismissed and a generic error toast appears.
				if (res.isCorrect()) {
					order = (Order) res.getObj("order");
					// The stored order fills this message and also enables the pay button's click
					// handler.
					paymentMsg.setText("亲，您确定要付款给车主吗？\r\n本次拼车共消费" + order.getCost() + "元");
				} else {
					Toast.makeText(PassengerPaymentActivity.this, res.getMsg(), Toast.LENGTH_SHORT)
							.show();
				}
				progressStyle.dismiss();
			} catch (Exception ex) {
				progressStyle.dismiss();
				Toast.makeText(PassengerPaymentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
	class UpdateOrder extends AsyncTask {
		ProgressDialogStyle progressStyle = new ProgressDialogStyle(PassengerPaymentActivity.this);

		@Override
		protected Object doInBackground(Object... params) {
			return submitOrder((CarRating[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleSubmitResult((RequestResult) result);
		}

		@Override
		protected void onPreExecute() {
			progressStyle = ProgressDialogStyle.create(PassengerPaymentActivity.this);
			progressStyle.setMessage("正在确认付款...");
			progressStyle.show();
		}

		protected RequestResult submitOrder(CarRating... params) {
			UserLineApi lineApi = new UserLineApi();
			// This runs on the background thread. The rating is posted only after the order update
			// succeeds, and the rating call's own result is discarded, so the returned value
			// reflects the order update alone.
			RequestResult res = lineApi.updOrder(orderId, App.getCurrentUser().getUsername(),
					state, remarkText.getText().toString());
			if (res.isCorrect()) {
				RatingApi ratingApi = new RatingApi();
				ratingApi.addCarRating(params[0]);
			}
			return res;
		}

		protected void handleSubmitResult(RequestResult res) {
			try {
				if (res.isCorrect()) {
					// The shared buttons are refreshed before finish() closes this screen, and the
					// server message is then shown as a toast.
					CommonUtils.updateCarpoolButtons(firstButton, secondButton, 20);
					finish();
					Toast.makeText(PassengerPaymentActivity.this, res.getMsg(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(PassengerPaymentActivity.this, res.getMsg(), Toast.LENGTH_SHORT)
							.show();
				}
				// The dialog is dismissed on both branches and in the catch, so it is closed
				// whichever path runs.
				progressStyle.dismiss();
			} catch (Exception ex) {
				progressStyle.dismiss();
				Toast.makeText(PassengerPaymentActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

}

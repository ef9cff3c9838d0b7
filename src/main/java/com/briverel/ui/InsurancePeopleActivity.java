/*
 * Lets the user choose the insured passengers for a booking, up to the count passed in the "place"
 * extra, and return them to the caller. People are picked from a history list, or entered in a
 * form and checked before being added. The launching intent supplies the starting selection and
 * the history. The static selectedPeople list and count label are shared by the list handlers, the
 * static updatePassengerCount and the adapters. Long-pressing a history entry deletes it locally
 * and asks the server to remove it on a background thread. The OK button returns the selection
 * with result code 1.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.InsurancePeople;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.adapter.InsuranceHistoryAdapter;
import com.briverel.ui.adapter.InsurancePeopleSelectedAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.MyListView;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.IDCard;

import java.util.ArrayList;

public class InsurancePeopleActivity extends BaseActivity {

	MyListView selectedListView;
	MyListView historyListView;

	ArrayList<InsurancePeople> historyPeople;
	/**
	 * Static so that the static updatePassengerCount can read it. It is the same list object that
	 * the selected-people adapter shows, so every add must be followed by notifyDataSetChanged.
	 */
	static ArrayList<InsurancePeople> selectedPeople;

	InsuranceHistoryAdapter historyAdapter;

	EditText nameEditText;
	EditText idCardEditText;
	EditText phoneEditText;
	EditText emailEditText;

	private CheckBox insuranceCheckBox;
	private Button insuranceInfoButton;
	private Button addButton;
	private Button okButton;
	private ImageButton backButton;

	/**
	 * Static for the same reason; onDestroy releases it so the finished activity's view is not
	 * kept.
	 */
	private static TextView passengerCountView;

	/**
	 * Caps the selection size, and adds are refused once size reaches it. With the default of 0
	 * from a missing "place" extra, every add is refused.
	 */
	int maxPeopleCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insurance_people_activity);

		selectedPeople = getIntent().getParcelableArrayListExtra(
				"insurance_people");
		historyPeople = getIntent().getParcelableArrayListExtra(
				"insurance_history");
		maxPeopleCount = getIntent().getIntExtra("place", 0);
		// The order matters: the listeners use the bound views (setListeners calls
		// updatePassengerCount right away), and initAdapters gives the lists their adapters.
		bindViews();
		setListeners();
		initAdapters();
	}

	private void bindViews() {
		backButton = (ImageButton) findViewById(R.id.common_header_btn_back);

		historyListView = (MyListView) findViewById(R.id.listview_history);
		selectedListView = (MyListView) findViewById(R.id.listview_selected);

		nameEditText = (EditText) findViewById(R.id.et_name);
		idCardEditText = (EditText) findViewById(R.id.et_id_card);
		phoneEditText = (EditText) findViewById(R.id.et_phone);
		emailEditText = (EditText) findViewById(R.id.et_email);
		okButton = (Button) findViewById(R.id.btn_ok);
		addButton = (Button) findViewById(R.id.btn_add);

		insuranceCheckBox = (CheckBox) findViewById(R.id.checkbox);
		insuranceInfoButton = (Button) findViewById(R.id.btn_insurance_info);
		insuranceInfoButton.setText(Html.fromHtml("<u>保险说明</u>"));

		passengerCountView = (TextView) findViewById(R.id.add_passengers_count);
	}

	private void setListeners() {
		updatePassengerCount();
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Checking the box shows the history list and unchecking hides it; the list's starting
		// visibility is set by the layout.
		insuranceCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					historyListView.setVisibility(View.VISIBLE);
				} else {
					historyListView.setVisibility(View.GONE);
				}
			}
		});
		insuranceInfoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InsurancePeopleActivity.this,
						CenterProtocolActivity.class);
				intent.putExtra("insurance", "insurance");
				startActivity(intent);
			}
		});
		historyListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The limit is checked before the duplicate check. With a max of 2 and 2 already
				// chosen, the user gets the over-limit toast even if the tapped person is already
				// selected.
				if (selectedPeople.size() >= maxPeopleCount) {
					Toast.makeText(InsurancePeopleActivity.this, "人数超限！",
							Toast.LENGTH_SHORT).show();
				} else {
					InsurancePeople emp = (InsurancePeople) historyPeople
							.get(position);
					// Duplicates are found by ID card number only, so the same person with a
					// different name or phone is still refused.
					if (!containsIdCard(emp.getiDCardNo())) {
						selectedPeople.add(emp);
						updatePassengerCount();
						((InsurancePeopleSelectedAdapter) selectedListView
								.getAdapter()).notifyDataSetChanged();
						// MyListView heights are set from their children by hand, so the height
						// must be worked out again after each change or new rows may not show.
						CommonUtils.setListViewHeightByChildren(selectedListView);
					} else {
						Toast.makeText(InsurancePeopleActivity.this, "该乘客已选择",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Returning true consumes the long press, so the item click handler does not also add the
		// person.
		historyListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				MsgDialog.showConfirmDialog(InsurancePeopleActivity.this,
						"操作确认", "您将删除该乘客信息", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The position is read only when the user confirms, so the entry
								// at that index at that moment is the one matched.
								String targetIdCard = historyPeople.get(position)
										.getiDCardNo();
								// The loop runs backwards so that remove(i) does not shift entries
								// that have not been checked yet. Every history entry with the
								// same ID card number is removed.
								for (int i = historyPeople.size() - 1; i >= 0; i--) {
									if (historyPeople.get(i).getiDCardNo()
											.equals(targetIdCard)) {
										String iDCardNo = historyPeople.get(i)
												.getiDCardNo();
										historyPeople.remove(i);
										((InsuranceHistoryAdapter) historyListView
												.getAdapter())
												.notifyDataSetChanged();
										// One server delete is started for each matching entry
										// removed, each on its own thread. People already in the
										// selected list stay there.
										deleteInsured(iDCardNo);
									}
								}
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				return true;
			}
		});
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InsurancePeople ip = new InsurancePeople();
				ip.setName(nameEditText.getText().toString());
				ip.setiDCardNo(idCardEditText.getText().toString());
				ip.setPhone(phoneEditText.getText().toString());
				ip.setEmail(emailEditText.getText().toString());
				ip.setUsername(App.getUser().getUsername());

				// empty string when the id card number is valid, otherwise the error text
				String errorInfo = IDCard.validate(idCardEditText.getText()
						.toString());
				// The form fields are checked in a fixed order, and only the first failure is
				// shown: any empty field, then name, ID card, phone and email format, then a
				// duplicate ID card, then the people limit. IDCard.validate has already run above
				// this chain, even when fields are empty.
				if (ip.getName().length() == 0 || ip.getiDCardNo().length() == 0
						|| ip.getPhone().length() == 0
						|| ip.getEmail().length() == 0) {
					Toast.makeText(InsurancePeopleActivity.this, "请填写完整信息",
							Toast.LENGTH_SHORT).show();
				} else if (!CommonUtils.isChineseName(nameEditText.getText()
						.toString())) {
					Toast.makeText(InsurancePeopleActivity.this, "请输入正确的姓名",
							Toast.LENGTH_SHORT).show();
				} else if ("" != errorInfo) {
					Toast.makeText(InsurancePeopleActivity.this, errorInfo,
							Toast.LENGTH_SHORT).show();
				} else if (!CommonUtils.isMobileNumber(phoneEditText.getText()
						.toString())) {
					Toast.makeText(InsurancePeopleActivity.this, "请输入正确的手机号码",
							Toast.LENGTH_SHORT).show();
				} else if (!CommonUtils.isEmail(emailEditText.getText()
						.toString())) {
					Toast.makeText(InsurancePeopleActivity.this, "请输入正确的邮箱地址",
							Toast.LENGTH_SHORT).show();
				} else if (containsIdCard(ip.getiDCardNo())) {
					Toast.makeText(InsurancePeopleActivity.this, "已添加过该伙伴信息",
							Toast.LENGTH_SHORT).show();
				} else if (selectedPeople.size() >= maxPeopleCount) {
					Toast.makeText(InsurancePeopleActivity.this, "人数超限！",
							Toast.LENGTH_SHORT).show();
				} else {
					// The form is cleared only after a successful add, so after a rejected add the
					// user can correct the input without typing it again.
					selectedPeople.add(ip);
					nameEditText.setText("");
					idCardEditText.setText("");
					phoneEditText.setText("");
					emailEditText.setText("");
					updatePassengerCount();
					((InsurancePeopleSelectedAdapter) selectedListView
							.getAdapter()).notifyDataSetChanged();
					CommonUtils.setListViewHeightByChildren(selectedListView);
				}

			}
		});
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("insurance_people",
						selectedPeople);
				// The caller gets the list under the same "insurance_people" key it passed in,
				// with result code 1; the back button finishes without setting this result.
				setResult(1, intent);
				finish();
			}
		});
	}

	/**
	 * Does a linear scan of the selected list, comparing ID card numbers with equals.
	 */
	boolean containsIdCard(String iDCardNo) {
		for (InsurancePeople ip : selectedPeople) {
			if (ip.getiDCardNo().equals(iDCardNo)) {
				return true;
			}
		}
		return false;
	}

	private void initAdapters() {
		historyAdapter = new InsuranceHistoryAdapter(historyPeople, this,
				historyListView);
		historyListView.setAdapter(historyAdapter);
		selectedListView.setAdapter(new InsurancePeopleSelectedAdapter(
				selectedPeople, this, selectedListView));
		// Both lists get their heights set once here, after their adapters are attached, because
		// the heights depend on the rows the adapters create.
		CommonUtils.setListViewHeightByChildren(historyListView);
		CommonUtils.setListViewHeightByChildren(selectedListView);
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
	protected void onDestroy() {
		// The static view is cleared only if it belongs to this instance, so a newer instance that
		// has already rebound it is left alone.
		if (passengerCountView != null && passengerCountView.getContext() == this) {
			passengerCountView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Does nothing until both statics are set, so it is safe to call before bindViews or after
	 * onDestroy. An empty list shows the same label with a count of 0.
	 */
	public static void updatePassengerCount() {
		if (selectedPeople != null && passengerCountView != null) {
			if (selectedPeople.size() > 0) {
				passengerCountView.setText("选择乘客信息" + "(已选择"
						+ selectedPeople.size() + "人)");
			} else {
				passengerCountView.setText("选择乘客信息" + "(已选择" + "0" + "人)");
			}
		}
	}

	/**
	 * The server call runs on a new thread so it does not block the UI, and the result toast is
	 * posted back with runOnUiThread. The same toast, showing the server's message, appears
	 * whether the call succeeds or fails.
	 */
	final void deleteInsured(final String idCard) {

		new Thread(new Runnable() {
			public void run() {
				UserApi helper = new UserApi();
				final RequestResult result = helper.delInsured(idCard);

				// getApplicationContext is used for the toast so it can still show if the activity
				// has finished before the reply arrives.
				runOnUiThread(new Runnable() {
					public void run() {
						if (result.isCorrect()) {
							Toast.makeText(getApplicationContext(),
									result.getMsg(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									result.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}

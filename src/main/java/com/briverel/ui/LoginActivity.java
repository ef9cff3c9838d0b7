/*
 * Signs a user in from a typed account and password, then stores the returned profile as the app
 * user and moves to HomeActivity. onCreate pre-fills both fields from the stored App user and
 * wires the buttons. The login button calls login, which validates the input, clears the local
 * database when the account differs from the stored one, and starts LoginTask. LoginTask sends the
 * credentials with a device id in the background, and handleResult applies the outcome on the main
 * thread.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.hessian.PublicApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DBAdapter;
import com.briverel.utils.MyLog;
import com.briverel.utils.PrefsWrapper;
import com.briverel.utils.SysApplication;

public class LoginActivity extends BaseActivity {

	private TextView modifyPasswordText;
	private EditText accountEdit;
	private EditText passwordEdit;
	private Button login;
	private TextView registerText;
	/**
	 * Only the value "login" makes login read the text fields; for any other mode it reuses the
	 * account and password fields as already set.
	 */
	String loginMode = "login";
	private String regPhone;
	private ProgressDialogStyle progressDialog;
	private String account;
	private String password;
	
	private boolean loading = false;
	RequestResult lastResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		SysApplication.getInstance().addActivity(this);
		bindViews();
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("reg_phone")){
			regPhone = getIntent().getExtras().getString("reg_phone");
		}
		
		String accountAndroid = App.getUser().getUsername();
		String passwordAndroid = App.getUser().getPassword();

		// Stored credentials are copied into the fields only when non-empty; otherwise the
		// layout's own contents stay.
		if (accountAndroid != null && accountAndroid.length() > 0) {
			accountEdit.setText(accountAndroid);
		}
		if (passwordAndroid != null && passwordAndroid.length() > 0) {
			passwordEdit.setText(passwordAndroid);
		}
		setListeners();
	}

	private void setListeners() {
		 registerText.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this,SignActivity.class);
					 startActivity(intent);
				}
			});
		 login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					login(loginMode);
				}
			});
		 modifyPasswordText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent  = new Intent(LoginActivity.this,PasswordModifyActivity.class);
					startActivity(intent);
				}
			});
		 // The watcher rewrites the account field as it is typed, keeping only what filterNonAlnum
		 // returns.
		 accountEdit.addTextChangedListener(new SearchWather(accountEdit));
	}

	private void bindViews() {
		login = (Button) findViewById(R.id.login_btn);
		accountEdit = (EditText) findViewById(R.id.login_account_edit);
		passwordEdit = (EditText) findViewById(R.id.login_password_edit);
		modifyPasswordText = (TextView) findViewById(R.id.modify_password);
		registerText = (TextView)findViewById(R.id.register_btn);
		
	}

	final void login(String mode) {
		
		if (mode.equals("login")) {
			account = accountEdit.getText().toString();
			password = passwordEdit.getText().toString();
		}

		// Empty input stops here with a toast, and no request is sent.
		if (account == null || account.length() <= 0 || password == null
				|| password.length() <= 0) {
			Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show();
		}else {
			
			String accountAndroid = App.getUser().getUsername();
			//清除原有的的缓存,如果切换账号
			if( accountAndroid != null && accountAndroid.length()>0 && !accountAndroid.equals(account)){
				DBAdapter adapter = new DBAdapter(this);
				adapter.open();
				adapter.clearAllTables();
				adapter.close();
			}
			new LoginTask().execute(account, password);
		}
	}

	class LoginTask extends AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle dialog = new ProgressDialogStyle(LoginActivity.this);

		@Override
		protected void onPreExecute() {
			try {
				dialog = ProgressDialogStyle.create(LoginActivity.this);
				dialog.setMessage("正在登录");
				dialog.show();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							// Cancelling the dialog cancels the task with interruption; AsyncTask
							// then calls onCancelled instead of onPostExecute, so handleResult
							// does not run.
							LoginTask.this.cancel(true);
						} catch (Exception e) {
							MyLog.logException(this, e);
						}
					}
				});

			} catch (Exception e) {
				MyLog.logException(this, e);
			}
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			return doLogin(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {

			handleResult(result);

		}

		protected RequestResult doLogin(String... params) {
			PublicApi api = new PublicApi();
			// The device id is sent with the credentials as the third argument of loginImsi.
			String imei = CommonUtils.getDeviceUniqueId(LoginActivity.this);
			RequestResult result = api.loginImsi(params[0], params[1], imei);
			return result;
		}

		protected void handleResult(RequestResult result) {
			try {
				// A null result throws here and lands in the outer catch, which shows the
				// network-error toast.
				if (result.isCorrect()) {
					com.briverel.api.model.User apiUser = (User) result.getObj("user");
					// The profile copy has its own catch, so a failure while building or saving
					// the local user still lets navigation to HomeActivity go ahead.
					try {
						com.briverel.model.User user = new com.briverel.model.User();
						user.setUsername(apiUser.getUsername());
						user.setPassword(apiUser.getPassword());
						user.setRole(apiUser.getRole());
						user.setNickname(apiUser.getNickname());
						user.setPhone(apiUser.getPhone());
						user.getCity().setCityCode(apiUser.getCityCode());
						App.setUser(user);
						App.getUser().saveToPrefs(LoginActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent();
					intent.putExtra("username", apiUser.getUsername());
					// The password passed on is the one typed on this screen, not the one returned
					// by the server.
					intent.putExtra("password", password);
					intent.putExtra("is_login", true);
					intent.setClass(LoginActivity.this, HomeActivity.class);
					startActivity(intent);
					dialog.dismiss();
					PrefsWrapper prefsWrapper = new PrefsWrapper(LoginActivity.this);
					// exitAccount is set to false only after a successful login; finish then
					// removes this screen, so Back from HomeActivity does not return to it.
					prefsWrapper.putBoolean("exitAccount", false);
					prefsWrapper.close();
					finish();
				} else {
					dialog.dismiss();
					Toast.makeText(LoginActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				dialog.dismiss();
				Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class SearchWather implements TextWatcher {

		public SearchWather(EditText edit) {
			accountEdit = edit;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Setting the filtered text fires this callback again; if filterNonAlnum leaves
			// already-filtered text unchanged, that second pass finds no difference and stops.
			String searchKey = accountEdit.getText().toString();
			String filtered = SignActivity.filterNonAlnum(searchKey.toString());
			if (!searchKey.equals(SignActivity.filterNonAlnum(filtered))) {
				accountEdit.setText(filtered);
				// Moving the cursor to the end keeps typing going after the rewritten text.
				accountEdit.setSelection(filtered.length());
				Toast.makeText(LoginActivity.this, "账号不允许输入中文", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

}

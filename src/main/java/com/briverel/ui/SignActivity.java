/*
 * Runs the sign-up screen, which offers two ways to get an account: a form with a texted
 * verification code, and a one-tap route that sends an SMS from the device. For the form, the code
 * button checks on a worker thread that the number is not yet registered. It then runs
 * VerifyCodeTask, and on success startCountdown blocks repeat requests for 120 seconds. Submitting
 * the form runs SignTask and then LoginTask, which saves the user and opens HomeActivity. The
 * quick route, startQuickRegister, gets a number, sends the SMS, asks the server for the generated
 * account and hands those credentials to the same LoginTask.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.hessian.PublicApi;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.MyLog;
import com.briverel.utils.SysApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SignActivity extends BaseActivity {
	
	private ImageButton backButton;
	private Button okButton;
	private Button quickSignButton;
	/**
	 * Created and shown in startQuickRegister; its worker thread dismisses it as the last step of
	 * each run.
	 */
	ProgressDialogStyle progressDialog;

	
	EditText phoneEdit;
	EditText passwordEdit;
	EditText nicknameEdit;
	EditText verifyCodeEdit;
	TextView timeText;
	CheckBox agreementCheckBox;
	Button verifyCodeButton;
	private RadioButton maleRadio, femaleRadio;
	private TextView agreementText;
		
	long pendingId = -1;
	/**
	 * Set true inside SignTask.register on the background thread and cleared in
	 * handleRegisterResult; while true, onBackPressed refuses to leave the screen.
	 */
	boolean busy = false;
	/**
	 * Written only on a successful registration in handleRegisterResult.
	 */
	private boolean registered = false;

	/**
	 * False while a countdown is running; the code button and startCountdown both refuse to start
	 * another request or timer in that state.
	 */
	boolean canSendCode = true;
	/**
	 * Decremented once per second by the countdown thread from 120 down to 0, then reset to 120 on
	 * the UI thread.
	 */
	int countdownSeconds = 120;
	boolean autoFillCode = false;
	private Map<String, Object> extraParams = new HashMap<String, Object>();

	/**
	 * -1 means no choice yet and blocks submission; the radio listeners set 1 or 0, and SignTask
	 * sends the value to the server unchanged.
	 */
	int sex = -1;

	/**
	 * Optional number from the "reg_phone" extra; when present, quick registration sends its SMS
	 * there instead of asking the server for a number.
	 */
	String regPhone;

	/**
	 * Written by the quick-register worker and read by the UI runnable it posts; it is reset to
	 * null at the start of each run.
	 */
	RequestResult autoRegResult = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_activity);	
		SysApplication.getInstance().addActivity(this);
		// Checking getExtras for null first keeps containsKey from being called on a missing
		// bundle.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("reg_phone")) {
			this.regPhone = getIntent().getExtras().getString("reg_phone");
		}
		initViews();
		// Each listener acts only when its button becomes checked, so the callback of the button
		// being unchecked never overwrites sex.
		this.maleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					sex = 1;
				}
			}
		});
		this.femaleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					sex = 0;
				}
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phone = phoneEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String nickname = nicknameEdit.getText().toString();
				String verifyCode = verifyCodeEdit.getText().toString();

				// All six conditions must hold before the number's format is checked; otherwise
				// the else chain reports only the first gap in the order phone, nickname,
				// password, sex, code, agreement, so an empty nickname with no sex chosen shows
				// only the nickname message.
				if (phone.length() > 0 && password.length() > 0 && nickname.length() > 0 && verifyCode.length() > 0 && sex != -1 && agreementCheckBox.isChecked()) {
					if (CommonUtils.isMobileNumber(phone)) {
						// The argument order phone, password, nickname, code must match params[0]
						// to params[3] in SignTask.register.
						new SignTask().execute(phone, password, nickname, verifyCode);
					}
					else {
						Toast.makeText(SignActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}
				else if (phone.length() == 0) {
					Toast.makeText(SignActivity.this, "请填写手机号码", Toast.LENGTH_SHORT).show();
				}
				else if (nickname.length() == 0) {
	                Toast.makeText(SignActivity.this, "请填写昵称",Toast.LENGTH_SHORT).show();
				}
				else if (password.length() == 0) {
					Toast.makeText(SignActivity.this, "请填写密码", Toast.LENGTH_SHORT).show();				
				}
				else if (sex == -1) {
					Toast.makeText(SignActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
				}
				else if (verifyCode.length() == 0) {
					Toast.makeText(SignActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
				}
				else if (!agreementCheckBox.isChecked()) {
					Toast.makeText(SignActivity.this, "请同意多多拼车使用协议", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		verifyCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Requires a non-empty phone and no running countdown; the else branches tell
				// these two cases apart.
				if (phoneEdit.getText().toString().length() > 0 && canSendCode) {
					if (CommonUtils.isMobileNumber(phoneEdit.getText().toString())) {
						// Only request a code when the number is not registered yet
						new Thread(new Runnable() {
							public void run() {
								PublicApi api = new PublicApi();
								RequestResult getUserPhone = api.getUserPhone(phoneEdit.getText().toString());	
								// A correct result means the number already has an account, so no
								// code is requested; otherwise VerifyCodeTask is started back on
								// the UI thread.
								if (getUserPhone.isCorrect()) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(SignActivity.this,
													"此号码已经被注册！", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else {
									runOnUiThread(new Runnable() {
										public void run() {
											new VerifyCodeTask().execute(phoneEdit.getText().toString());
										}
									});
								}
							}
						}).start();
					}
					else {
						Toast.makeText(SignActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}
				else if (!canSendCode) {
	                Toast.makeText(SignActivity.this, "请不用重复获取",Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(SignActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		this.quickSignButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

					// The dialog explains the SMS charge first; only the positive button leads to
					// startQuickRegister.
					MsgDialog.Builder builder = new MsgDialog.Builder(SignActivity.this);
					builder.setTitle("一键注册");
					builder.setMessage("说明:多多拼车会帮您自动发送一条短信完成注册，由运营商收取普通短信费用");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									startQuickRegister();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
                                 dialog.dismiss();
								}
							});
					builder.create().show();
			}
		});
		
	}
	
	private void initViews() {		
		backButton = (ImageButton)findViewById(R.id.common_header_btn_back);
		nicknameEdit = (EditText)findViewById(R.id.sign_edittext_nickname);
		okButton = (Button)findViewById(R.id.sign_button_ok);
		phoneEdit = (EditText)findViewById(R.id.sign_edittext_phone);
		passwordEdit = (EditText)findViewById(R.id.sign_edittext_password);
		verifyCodeEdit = (EditText)findViewById(R.id.verify_code_edit);
		verifyCodeButton = (Button) findViewById(R.id.verify_code_button);
		timeText = (TextView) findViewById(R.id.time_text);
		quickSignButton = (Button)findViewById(R.id.btn_signup_quick);
		maleRadio = (RadioButton)findViewById(R.id.radio_male);
		femaleRadio = (RadioButton)findViewById(R.id.radio_female);	
		agreementCheckBox = (CheckBox)findViewById(R.id.agreement_checkbox);
		agreementText = (TextView)findViewById(R.id.agreement_text);

		this.agreementText.setText("《多多拼车使用协议》");
		this.agreementText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = new Intent(SignActivity.this, CenterProtocolActivity.class);
					startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Deletes every character that is not an ASCII letter or digit, so " ab-12 " becomes "ab12";
	 * spaces are already removed, so the trim changes nothing.
	 */
	public static String filterNonAlnum(String input)
			throws PatternSyntaxException
			{
			  Pattern nonAlnumPattern = Pattern.compile("[^a-zA-Z0-9]");
			  return nonAlnumPattern.matcher(input).replaceAll("").trim();
			}
	
	/**
	 * Network steps run in a fixed order on one worker thread: get a number, send the SMS keyed by
	 * the device id, fetch the result, award points, then log in from the UI thread.
	 */
	final void startQuickRegister(){
		try{
			progressDialog= ProgressDialogStyle.create(this);
			
			progressDialog.setMessage("正在为您注册, 大约需要15秒, 请耐心等候...稍后可到用户中心修改密码");
			Thread registThread = new Thread(new Runnable(){

				@Override
				public void run() {
					autoRegResult = null;
					final PublicApi api = new PublicApi();
			        String phone = SignActivity.this.regPhone;
			        // The server supplies a number only when no extra was given; on failure its
			        // message is shown and phone stays null, so the block below is skipped.
			        if (phone == null || phone.length() == 0) {
				        RequestResult getPhone = api.getRegPhone();
				        if (getPhone.isCorrect()) {
				        	phone = getPhone.getString("phone");
				        }
				        else {
				        	final String msg = getPhone.getMsg();

					        runOnUiThread(new Runnable() {
					        	public void run() {
					    			Toast.makeText(SignActivity.this, msg, Toast.LENGTH_SHORT).show();
							      }
					        });
				        }
			        }
			        if (phone != null && phone.length() > 0) {
						String imsi = CommonUtils.getDeviceUniqueId(SignActivity.this);
						    
					    // The server result is fetched only after sendSms returns true, using the
					    // same device id that was sent in the SMS.
					    if (CommonUtils.sendSms(phone, imsi, SignActivity.this)) {
						    autoRegResult = api.getAutoRegResult(imsi);
						    if (autoRegResult.isCorrect()) {				    	
						        // a server call: it stays on this worker thread, not the UI thread
						        api.addPoint(autoRegResult.getString("username"));
						        runOnUiThread(new Runnable() {
						        	public void run() {
								    	String username = autoRegResult.getString("username");
										String password = autoRegResult.getString("password");
										
										// Quick registration ends in the same login path as the
										// form, with the server-generated credentials.
										new LoginTask().execute(username, password);
								      }
						        });					    	
						    }
						    else {
						    	final String msg = autoRegResult.getMsg();

						        runOnUiThread(new Runnable() {
						        	public void run() {
						    			Toast.makeText(SignActivity.this,msg, Toast.LENGTH_SHORT).show();
								      }
						        });
						    }
					    }
				    }
			        // Reached on every path through the run, including a missing number or a
			        // failed SMS, so the dialog always closes.
			        progressDialog.dismiss();
				}
				
			});
			registThread.start();

			// The dialog is shown after the thread starts; the catch below covers only exceptions
			// on this UI thread, not inside the worker.
			progressDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Blocks leaving the screen while a registration request is pending, as tracked by busy.
		if (!busy) {
			super.onBackPressed();
		}
		else {
			Toast.makeText(this, "正在执行操作，请稍后...", Toast.LENGTH_SHORT).show();
		}
	}

	final void startCountdown() {
		// The guard stops a second timer from starting while one is running.
		if (!canSendCode) {
			return;
		}
		canSendCode = false;
		
		new Thread(new Runnable() {
			public void run() {
				while (countdownSeconds != 0) {
					try {
						// An interrupted sleep is only logged; the count still drops, so the loop
						// always ends.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					countdownSeconds--;
					// Label updates are posted to the UI thread; each runnable reads
					// countdownSeconds when it runs, not when it was posted.
					verifyCodeButton.post(new Runnable() {
						public void run() {
							timeText.setText(countdownSeconds + "秒后可重新获取短信验证码");
							if (countdownSeconds == 112 && autoFillCode) {
								fillRandomCaptcha(verifyCodeEdit);
							}
						}
					});
				}
				// After the count reaches 0, this runnable re-enables requests and restores 120,
				// so the next countdown starts from the full time.
				verifyCodeButton.post(new Runnable() {
					public void run() {
						canSendCode = true;
						countdownSeconds = 120;
						verifyCodeButton.setText("获取");
						timeText.setText("可重新获取短信验证码");
					}
				});
			}
		}).start();
	}

	private String fillRandomCaptcha(EditText editText) {
		Random aRandom = new Random();
		String aResult = ((aRandom.nextDouble() * 100000)+ "").subSequence(0, 4).toString();
		editText.setText(aResult);
		return aResult;
	}

	private void checkPhoneRegistered() {
		new Thread(new Runnable() {
			public void run() {
				PublicApi api = new PublicApi();
				final RequestResult getUserPhone = api.getUserPhone(phoneEdit.getText().toString());	
				if (getUserPhone.isCorrect()) {
					runOnUiThread(new Runnable() {
						public void run() {
							new VerifyCodeTask().execute(phoneEdit.getText().toString());
							startCountdown();
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SignActivity.this, getUserPhone.getMsg(), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	


	/**
	 * Field initialisers run on the UI thread when the task is constructed; onPreExecute replaces
	 * registerDialog with the styled one that is actually shown.
	 */
	class SignTask extends AsyncTask<String, Void, RequestResult> {
		String imsi = CommonUtils.getDeviceUniqueId(SignActivity.this);
		ProgressDialogStyle registerDialog = new ProgressDialogStyle(SignActivity.this);
		String registerPassword = "";

		@Override
		protected RequestResult doInBackground(String... params) {
			return register(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			handleRegisterResult(result);
		}

		@Override
		protected void onPreExecute() {
			registerDialog = ProgressDialogStyle.create(SignActivity.this);
			registerDialog.setMessage("注册中.");
			registerDialog.show();
		}

		/**
		 * Runs on the background thread; the password is kept in registerPassword because the
		 * login after success needs it and only the username is read from the server result.
		 */
		protected RequestResult register(String... params) {
			PublicApi api = new PublicApi();	
			
			busy = true;
			registerPassword = params[1];
			User tempUser = new User();
			tempUser.setUsername(params[0]);
			tempUser.setPassword(params[1]);
			tempUser.setNickname(params[2]);
			tempUser.setImsi(this.imsi);
			tempUser.setSex(sex);
		    // params[3], the verification code, goes to the server separately from the User
		    // fields.
		    return api.regUserSex(tempUser, params[3]);
		}

		/**
		 * On success, the username from the server result and the stored password start LoginTask.
		 * Any exception while reading the result shows a network-error message instead, and busy
		 * is cleared on every path.
		 */
		protected void handleRegisterResult(RequestResult result) {
			Toast toast = null;

			try {
				if (!result.isCorrect()) {
					
					toast = Toast.makeText(SignActivity.this, result.getMsg(), Toast.LENGTH_SHORT);				
				}
				else {
					registered = true;
					toast = Toast.makeText(SignActivity.this, "注册成功", Toast.LENGTH_SHORT);
					String username = result.getString("username");
					new LoginTask().execute(username, registerPassword);
				}
				toast.show();
				registerDialog.dismiss();
			} catch (Exception e) {
				Toast.makeText(SignActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				registerDialog.dismiss();
			}
			busy = false;
		}
	}
	
	class LoginTask extends AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle loginDialog = new ProgressDialogStyle(SignActivity.this);
		
		String loginPassword = "";

		@Override
		protected RequestResult doInBackground(String... params) {
			return login(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {			
			handleLoginResult(result);
		}

		@Override
		protected void onPreExecute() {
			try {
			    loginDialog = ProgressDialogStyle.create(SignActivity.this);
				loginDialog.setMessage("正在登录");
				loginDialog.show();
				// Cancelling the dialog cancels the task with interruption, so AsyncTask skips
				// onPostExecute and the result is never handled.
				loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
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
		
		/**
		 * The device id is sent with the credentials; the password is kept so it can be passed to
		 * HomeActivity.
		 */
		protected RequestResult login(String... params) {
			PublicApi api = new PublicApi();	
		    String imsi = CommonUtils.getDeviceUniqueId(SignActivity.this);
			loginPassword = params[1];			
		    return api.loginImsi(params[0], params[1], imsi);
		}

		protected void handleLoginResult(RequestResult result) {
			try{
				if (result.isCorrect()) {
					// Copies the API user into the app's own User model, stores it in App and
					// saves it to preferences; the inner catch lets navigation go ahead even if
					// that copy fails.
					User user = (User) result.getObj("user");
					try {
						com.briverel.model.User appUser = new com.briverel.model.User();
						appUser.setUsername(user.getUsername());
						appUser.setPassword(user.getPassword());
						appUser.setRole(user.getRole());
						appUser.setNickname(user.getNickname());
						appUser.setPhone(user.getPhone());
						
						appUser.getCity().setCityCode(user.getCityCode());
						App.setUser(appUser);
						App.getUser().saveToPrefs(SignActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	Intent intent = new Intent();
		        	// CLEAR_TOP removes activities above an existing HomeActivity, and finish()
		        	// also takes this screen out of the back stack.
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	intent.putExtra("username", user.getUsername());
		        	intent.putExtra("password", loginPassword);
		        	intent.putExtra("is_login", true);	       	
		        	
		        	intent.setClass(SignActivity.this, HomeActivity.class);			        	
		        	SignActivity.this.startActivity(intent);	
		        	loginDialog.dismiss();
		        	SignActivity.this.finish();
				}
				else {	
					loginDialog.dismiss();
					Toast.makeText(SignActivity.this, result.getMsg(),Toast.LENGTH_SHORT).show();
				}
	        }catch(Exception e){	
	        	loginDialog.dismiss();	
				Toast.makeText(SignActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
	        }
		}
	}
	
	class VerifyCodeTask extends AsyncTask<String, Void, RequestResult> {
		ProgressDialogStyle codeDialog = new ProgressDialogStyle(SignActivity.this);

		@Override
		protected RequestResult doInBackground(String... params) {
			return requestVerifyCode(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			handleVerifyCodeResult(result);
		}

		@Override
		protected void onPreExecute() {
		    codeDialog = ProgressDialogStyle.create(SignActivity.this);
			codeDialog.setMessage("正在获取.");
			codeDialog.show();
		}

		/**
		 * Runs on the background thread; params[0] is the phone number read from the form when the
		 * task was started.
		 */
		protected RequestResult requestVerifyCode(String... params) {
			PublicApi api = new PublicApi();	
		    return api.getVerifyCode(params[0]);
		}

		/**
		 * The countdown starts only on success, so after a failed request the user can ask again
		 * at once.
		 */
		protected void handleVerifyCodeResult(RequestResult result) {		
			if (result.isCorrect()) {				
				Toast.makeText(SignActivity.this, "获取验证码成功,请注意查收！", Toast.LENGTH_SHORT).show();
				startCountdown();
				codeDialog.dismiss();
			}
			else {	
				Toast.makeText(SignActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
				codeDialog.dismiss();
			}
		}
	}
}

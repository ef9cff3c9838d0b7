/*
 * Splash screen that decides where the app goes at launch. On first run it broadcasts a launcher
 * shortcut request; then, if stored credentials exist and the "exitAccount" flag is not set, it
 * either jumps to HomeActivity (service already running) or starts LoginTask. Otherwise
 * CheckImsiTask asks the server about this device's id and either logs in with the credentials it
 * returns or opens LoginWelcomActivity. The flags loginInProgress and loginFailed are shared
 * between the two tasks, the back key and exitApp to decide whether leaving is allowed and where
 * it leads.
 */
package com.briverel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.hessian.PublicApi;
import com.briverel.service.ShareCarService;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;

public class WelcomActivity extends BaseActivity {
	
	final long startTime = 0;
	
	private ImageView welcomeImage;
	private AnimationDrawable welcomeAnimation; 
	
	/**
	 * While false, exitApp opens LoginWelcomActivity before finishing; the failure paths of both
	 * tasks set it back to false.
	 */
	boolean loginFailed = false;
	boolean exiting = false;
	/**
	 * True from LoginTask.onPreExecute until onLoginResult ends; while true the back key only
	 * shows a wait toast instead of leaving.
	 */
	boolean loginInProgress = false;
	
	/**
	 * Device identifier sent with both the device check and the login request; when it is null
	 * checkImsi skips the server call and returns null.
	 */
	private String imsi = null;
	/**
	 * Forwarded to HomeActivity as the "first_login" extra after a successful login.
	 */
	private boolean firstLogin = false;
	private Context appContext = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.welcome_layout);
        
        PrefsWrapper pw = new PrefsWrapper(this);
        // The stored flag makes the shortcut broadcast happen once; later launches read true and
        // skip it.
        if(!pw.getBoolean("isInstallShorCut"))
        {
        	//install the shortcut
        	createShortcut();
        	pw.putBoolean("isInstallShorCut", true);
        }
        
        // Clears the exit markers so this launch is not treated as an app that is shutting down.
        pw.putBoolean("app_exit", false);
        App.isExit = false;
        
        imsi = CommonUtils.getDeviceUniqueId(this);
        welcomeImage = (ImageView) findViewById(R.id.welcome_animation);
        welcomeImage.setImageResource(R.anim.progress_round);
        // The cast holds because progress_round was just set as the image; playback is started
        // later in onWindowFocusChanged.
        welcomeAnimation = (AnimationDrawable) welcomeImage.getDrawable();
        
        //尝试自动登录
        String username = App.getUser().getUsername();
        String password = App.getUser().getPassword();
        // Any missing or empty credential, or a set "exitAccount" flag, sends the flow to the
        // device check; for example username "" goes to CheckImsiTask even if a password is
        // stored.
        if (username==null||password==null||username.length()<=0||password.length()<=0||pw.getBoolean("exitAccount")) {
        	new CheckImsiTask().execute();
		}else{
			// With the background service already running the user is treated as logged in, so no
			// login request is sent; CLEAR_TOP removes activities above an existing HomeActivity.
			if (ShareCarService.isServiceRunning(this)) {
				Intent intent = new Intent();  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, HomeActivity.class);
				startActivity(intent);
				finish();
			} else {
				this.loginWithAccount(username, password);
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Finishing after starting the login screen keeps the splash out of the back stack.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginWelcomActivity.class);
		startActivity(intent);
		finish();
	}
    
    @Override
    public void onBackPressed() {
    	// Leaving is blocked while a login request is in flight so its result still has an
    	// activity to act on.
    	if (!loginInProgress) {
			exitApp();
		}else{
			Toast.makeText(this, "首次登录加载数据较多，请您耐心等候...", Toast.LENGTH_SHORT).show();
		}
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// AnimationDrawable needs an attached window to play, so it is started on focus change
    	// rather than in onCreate; this runs on every focus change, including loss of focus.
    	welcomeAnimation.start();//动画开始播放
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Device check: shows a progress dialog, asks the server whether this device id is known, and
	 * hands a usable result to loginWithAccount.
	 */
	class CheckImsiTask extends AsyncTask<String, String, RequestResult>{
		/**
		 * Replaced by the dialog built in onPreExecute.
		 */
		ProgressDialogStyle progressDialog = new ProgressDialogStyle(
				WelcomActivity.this);
		boolean cancelled = false;
		/**
		 * Set just before the success path dismisses the dialog, so the dismiss listener can tell
		 * that dismissal apart from the user closing the dialog.
		 */
		boolean imsiChecked = false;

		protected void onPreExecute() {
			try {
				
				progressDialog = ProgressDialogStyle.create(
						WelcomActivity.this);
				progressDialog.setMessage("系统正在加载，请您耐心等候…");
				progressDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// A dismissal before the check succeeds, such as the user closing
								// the dialog, cancels the task and leaves through exitApp.
								if(!imsiChecked){
									CheckImsiTask.this.cancel(true);
									cancelled = true;
									exitApp();
								}
							}
						});
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Returns the server result only when it is correct and "exitAccount" is not set;
		 * otherwise it opens LoginWelcomActivity with the "reg_phone" value from the result and
		 * returns null, so onCheckResult does nothing further.
		 */
		protected RequestResult checkImsi(String... params) {
			RequestResult requestResult = null;
			PublicApi api = new PublicApi();
			if(imsi!=null){
				RequestResult phoneResult = api.checkImsi(imsi);
				PrefsWrapper pw = new PrefsWrapper(WelcomActivity.this);
		        if(phoneResult.isCorrect()&&!pw.getBoolean("exitAccount"))
		        {
		        	pw.close();
		        	requestResult = phoneResult;
		        	return requestResult;
				}
		        
		        // Reached only when the check was not correct or the user had logged out, because
		        // the success branch has already returned.
		        if(requestResult == null){
		        	String phone = phoneResult.getString("phone");
					Intent intent = new Intent();
					intent.putExtra("reg_phone", phone);
					intent.setClass(WelcomActivity.this, LoginWelcomActivity.class);
					startActivity(intent);
					finish();
		        }
			}
			return requestResult;
		}

		/**
		 * A correct result carries the "username" and "password" to log in with; null or an
		 * incorrect result leaves navigation to what checkImsi already started.
		 */
		protected void onCheckResult(RequestResult rr) {
			try {
				if(rr!=null&&rr.isCorrect()){
					String username = rr.getString("username");
					String password = rr.getString("password");
					imsiChecked = true;
					// Dismissed after imsiChecked is set, so the listener does not cancel the task
					// or exit.
					progressDialog.dismiss();
					loginWithAccount(username, password);
				}else{
					loginFailed = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				loginFailed = false;
				exitApp();
			}
		}

		@Override
		protected RequestResult doInBackground(String... params) {
			return checkImsi(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			onCheckResult(result);
		}

	}

	/**
	 * Unless loginFailed is set, leaving always passes through the login screen; the activity
	 * finishes in both cases.
	 */
	public void exitApp() {
		if(!loginFailed){
			startLoginActivity();	
		}
		finish();
	}
	
	/**
	 * The argument order matters: LoginTask.login reads params[0] as username and params[1] as
	 * password.
	 */
	private void loginWithAccount(String username, String password) {
		 new LoginTask().execute(new String[]{username, password});
	}
	
	private void startSignActivity() {
		Intent intent = new Intent();  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(WelcomActivity.this, SignActivity.class);
	}
	
	/**
	 * RESULT_OK with "result" true logs in with the returned credentials; RESULT_OK with false
	 * stays on this screen; any other result code finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==Activity.RESULT_OK) {
			boolean result = data.getBooleanExtra("result", false);
			if (result) {
				String username = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				loginWithAccount(username, password);
			}else {
			}
		}else{
			finish();
		}
	}
	
	/**
	 * Login request: marks login in progress, sends credentials with the device id, then either
	 * stores the user and opens HomeActivity or falls back to exitApp.
	 */
	class LoginTask extends AsyncTask<String, String, RequestResult>{
		protected void onPreExecute() {
			loginInProgress = true;
		};
		
		protected RequestResult login(String... params) {
			PublicApi api = new PublicApi();
			// The plain username and password are put back into the result so they travel with the
			// server response.
			RequestResult requestResult = api.loginImsi(params[0], params[1], imsi);
			requestResult.put("password", params[1]);
			requestResult.put("username", params[0]);
			return requestResult;
		};
		
		protected void onLoginResult(RequestResult rr) {
			try {
				// On success the API user is copied into the app's own user model and saved to
				// preferences; a failure while copying is only printed and HomeActivity still
				// opens.
				if(rr.isCorrect()) {
					User user = (User) rr.getObj("user");
					try {
						com.briverel.model.User appUser = new com.briverel.model.User();
						appUser.setUsername(user.getUsername());
						appUser.setPassword(user.getPassword());
						appUser.setRole(user.getRole());
						appUser.setNickname(user.getNickname());
						appUser.setPhone(user.getPhone());
						appUser.getCity().setCityCode(user.getCityCode());
						App.setUser(appUser);
						App.getUser().saveToPrefs(WelcomActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();  
					intent.putExtra("first_login", firstLogin);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(WelcomActivity.this, HomeActivity.class);
					startActivity(intent);
					finish();
				}else{
					loginFailed = false;
					exitApp();
				}
			} catch (Exception e) {
				Toast.makeText(WelcomActivity.this, "网络异常", Toast.LENGTH_LONG).show();
				loginFailed = false;
			}
			
			// Cleared after either outcome so the back key works again.
			loginInProgress = false;
		};

		@Override
		protected RequestResult doInBackground(String... params) {
			return login(params);
		}

		@Override
		protected void onPostExecute(RequestResult result) {
			onLoginResult(result);
		}

	}
	
	/**
	 * Looks for a launcher favorite whose title equals the app label; below SDK 8 the older
	 * launcher authority is queried. If the label lookup fails the title stays null. Returns true
	 * when at least one row matches.
	 */
	public boolean hasShortcut() {
		boolean result = false;
		String title = null;
		try {
			final PackageManager pm = this.getPackageManager();
			title = pm.getApplicationLabel(
					pm.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
		}

		final String uriStr;
		if (android.os.Build.VERSION.SDK_INT < 8) {
			uriStr = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		final Uri CONTENT_URI = Uri.parse(uriStr);
		final Cursor c = this.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title }, null);
		if (c != null && c.getCount() > 0) {
			result = true;
		}
		return result;
	}
	
    /**
     * Builds an INSTALL_SHORTCUT broadcast with the app name, the logo icon and "duplicate" false,
     * whose launch intent opens this activity as a launcher entry.
     */
    public void createShortcut() {
    	Intent addShortcutIntent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式名字
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
                .getString(R.string.app_name));
        // 快捷方式图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(), R.drawable.logo);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        // 不允许重复创建
        addShortcutIntent.putExtra("duplicate", false);
        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.logo));
        // 快捷方式的动作
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent
                .setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClass(this, WelcomActivity.class);
        addShortcutIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(addShortcutIntent);
    }
}

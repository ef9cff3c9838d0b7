/*
 * Shows the user's account centre: nickname, city, role, rating bars, the 拼币 balance and
 * verification badges. Taps on menu rows are routed to other screens. onCreate looks up the views,
 * wires the listeners, loads the avatar, runs a task share when asked to, and starts
 * GetUserVerify. onResume reloads the avatar when App.getAppState().centerHead is set, refreshes
 * the account fields and runs GetUserVerify again. Network calls run off the UI thread. The
 * balance is shown from preferences first and replaced once PayApi returns a value. Role and city
 * changes are saved locally before UserApi.updUser sends them.
 */
package com.briverel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SNSShare;
import com.briverel.api.model.UserLocation;
import com.briverel.api.model.UserPoi;
import com.briverel.hessian.PayApi;
import com.briverel.hessian.UserApi;
import com.briverel.model.UserInfo;
import com.briverel.ui.widgets.CreditBar;
import com.briverel.ui.widgets.EvaluateBar;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.UserVerifyBar;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;
import com.briverel.utils.ServerDB;
import com.briverel.utils.WebUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreActivity extends BaseActivity {

    // 账户信息
    double carbonCardBalance = 0.0;
    // 界面UI
    private TextView levelText;
    private EvaluateBar ratingBar;
    private CreditBar creditBar;
    private TextView cityText;
    private TextView accountText;
    private ImageView userHead;
    TextView identityText;
    private RelativeLayout userLayout;
    private Button exitButton;
    private ImageButton profileButton;
    // 拼币
    TextView carbonCardText;
    private Context context = null;
    private ImageView shareImage;
    /**
     * Only GetUserVerify.applyAuthState updates this bar, and only after a successful auth-state
     * request.
     */
    private UserVerifyBar userVerifyBar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.more_activity);
        initViews();
        initListeners();
        // These calls depend on initViews having filled the view fields first; otherwise setting
        // listeners and loading the avatar would hit null views.
        loadUserHead();

        // 分享任务
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("share")) {
            // The share extra triggers sharing only when App.getHomeActivity() is non-null.
            if (App.getHomeActivity() != null) {
                shareTask();
            }
        }

        // onResume always follows onCreate, so a fresh start issues two auth-state requests. The
        // empty String array is never read, because requestAuthState ignores its arguments.
        GetUserVerify getUserVerify = new GetUserVerify();
        getUserVerify.execute(new String[0]);
    }

    /**
     * 刷新时重新读取头像和积分信息
     */
    @Override
    protected void onResume() {

        super.onResume();
        // A set centerHead flag asks for the avatar to be reloaded. Clearing the flag here makes
        // the reload happen once for each time it is set.
        if (App.getAppState().centerHead) {
            loadUserHead();
            App.getAppState().centerHead = false;
        }
        // refreshUserInfo runs on every resume, so changes made on screens opened from here, such
        // as the nickname or the role, appear when the user comes back.
        refreshUserInfo();
        GetUserVerify getUserVerify = new GetUserVerify();
        getUserVerify.execute(new String[0]);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to App.getHomeActivity() when it exists; otherwise this activity just finishes.
        if (App.getHomeActivity() != null) {
            App.getHomeActivity().onBackPressed();
        } else {
            finish();
        }
    }

    public void initViews() {
        userHead = (ImageView) findViewById(R.id.center_user_head);
        identityText = (TextView) findViewById(R.id.center_identity_textview);
        userLayout = (RelativeLayout) findViewById(R.id.center_user_layout);
        carbonCardText = (TextView) findViewById(R.id.center_user_carbon_card);
        accountText = (TextView) findViewById(R.id.center_user_account);
        creditBar = (CreditBar) findViewById(R.id.center_user_credit);
        ratingBar = (EvaluateBar) findViewById(R.id.ground_list_item_rating);
        levelText = (TextView) findViewById(R.id.center_user_lv);
        exitButton = (Button) findViewById(R.id.btn_exit);
        profileButton = (ImageButton) findViewById(R.id.center_btn_profile);
        cityText = (TextView) findViewById(R.id.center_tv_city);
        shareImage = (ImageView) findViewById(R.id.btn_imview);
        userVerifyBar = (UserVerifyBar) findViewById(R.id.user_verify_bar);
    }

    /**
     * 加载用户信息
     */
    final void refreshUserInfo() {
        // Role 2 selects the driver label (车主). Any other role value is treated as a passenger.
        if (App.getUser().getRole() == 2) {
            ratingBar.setVisibility(View.VISIBLE);
            levelText.setText("车主等级：");
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            levelText.setText("乘客等级：");
        }
        // getCity() is dereferenced directly, so the user must already have a city set.
        UserLocation poi = App.getUser().getCity();
        cityText.setText(poi.getCityName());
        // The last stored balance is shown at once, so the field has a value while the network
        // fetch below runs.
        PrefsWrapper pw = new PrefsWrapper(this);
        carbonCardBalance = pw.getDouble("carbon_card");
        pw.close();
        carbonCardText.setText("拼币余额：" + carbonCardBalance);
        accountText.setText("我的昵称：" + App.getUser().getNickname());
        UserInfo.setRating(ratingBar, creditBar, App.getUser().getRole(), App.getUser()
                .getUsername());
        // A plain Thread performs the balance request. Each call to refreshUserInfo, including
        // every resume, starts a new one.
        Thread accountThread = new Thread(new Runnable() {

            @Override
            public void run() {
                PayApi payApi = new PayApi();
                // Runs off the UI thread; the field is updated on the UI thread in the post
                // below. -1 means the fetch failed, so the cached value stays in prefs and on
                // screen.
                final double balance = payApi.getCarbonCard(App.getUser().getUsername());
                if (balance != -1) {
                    PrefsWrapper pw = new PrefsWrapper(MoreActivity.this);
                    pw.putDouble("carbon_card", balance);
                    pw.close();
                    // Posting to carbonCardText runs the update on the UI thread, where both the
                    // view and carbonCardBalance are touched.
                    carbonCardText.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                carbonCardBalance = balance;
                                carbonCardText.setText("拼币余额：" + carbonCardBalance);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        accountThread.start();
        if (App.getUser().getRole() == 2)
            identityText.setText("当前为车主");
        else
            identityText.setText("当前为乘客");
    }

    public void initListeners() {
        // Every view tagged center_layout_menu under the decor view shares menuClickListener,
        // which picks its action from the view id. The listener is a field initialiser, so it
        // already exists when onCreate reaches this point.
        List<View> ps = CommonUtils.findViewsByTag(
                (ViewGroup) getWindow().getDecorView(), "center_layout_menu");
        for (View v : ps) {
            v.setOnClickListener(menuClickListener);
        }
        // Only a view whose id is center_user_head builds an intent for ProfileEditActivity. Any
        // other view that uses this listener leaves i null, and nothing starts.
        View.OnClickListener headOcl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = null;
                int id = v.getId();
                if (id == R.id.center_user_head) {
                    i = new Intent(MoreActivity.this, ProfileEditActivity.class);
                }
                if (i != null)
                    startActivity(i);
            }
        };
        userHead.setOnClickListener(headOcl);
        userLayout.setOnClickListener(headOcl);

        shareImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareTask();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On confirm, the order is: dismiss, App.logout, store exitAccount=true in
                // preferences, App.exit, close the preferences and finish this activity.
                MsgDialog.showConfirmDialog(MoreActivity.this, "退出同路出行", "是否要确认退出？",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.dismiss();
                                App.logout();
                                PrefsWrapper pw = new PrefsWrapper(
                                        MoreActivity.this);
                                pw.putBoolean("exitAccount", true);
                                App.exit();
                                pw.close();
                                finish();
                            }
                        }, null);
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MoreActivity.this,
                        ProfileEditActivity.class);
                startActivity(i);

            }
        });
        // Opens EvaluateOneselfActivity for the current username. The extra "moreActiviy" marks
        // the caller and uses the key and value exactly as written.
        ratingBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = null;
                intent = new Intent(MoreActivity.this,
                        EvaluateOneselfActivity.class);
                intent.putExtra("username", App.getUser().getUsername());
                intent.putExtra("moreActiviy", "moreActiviy");
                startActivity(intent);
            }
        });
    }

    final void showIdentityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item 0 sets role 1 (passenger) and item 1 sets role 2 (driver). The role is saved to
        // preferences and the screen is refreshed before the background thread sends the role,
        // read at run time, through updUser.
        builder.setTitle("选择您的身份").setItems(new String[] { "我是乘客", "我是车主" },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:
                            App.getUser().setRole(1);
                            identityText.setText("当前为乘客");
                            break;
                        case 1:
                            App.getUser().setRole(2);
                            identityText.setText("当前为车主");
                            break;
                        }
                        App.getUser().saveToPrefs(MoreActivity.this);
                        refreshUserInfo();
                        Thread theard = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                UserApi userApi = new UserApi();
                                HashMap<String, Object> userMap = new HashMap<String, Object>();
                                userMap.put("role", App.getUser().getRole());
                                userMap.put("username", App.getUser().getUsername());
                                userApi.updUser(App.getUser().getUsername(), userMap);

                            }
                        });
                        theard.start();
                    }
                }).show();
    }

    final void openCityList() {
        Intent intent = new Intent();
        intent.setClass(this, CityListActivity.class);
        // Request code 0 is passed, but onActivityResult checks only resultCode.
        this.startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 1 is handled. In that case data must be non-null and must carry
        // "city_code", since both are dereferenced.
        if (resultCode == 1) {

            String city_code = data.getStringExtra("city_code");
            // The value "-1" switches to the city of the POI stored under "poi_0" and records the
            // choice as not manual. If no POI is stored, nothing changes. Any other code is
            // applied as a manual choice.
            if (city_code.equals("-1")) {

                UserPoi poi0 = loadPoi(0);
                if (poi0 != null) {
                    switchCity(poi0.getCityCode(), false);
                }
            } else {
                switchCity(city_code, true);
            }
        }
    }

    /**
     * loadPoi returns null when the stored string is null or empty. If fromJson throws, the
     * exception is printed and the UserPoi already created is returned as it is.
     */
    private UserPoi loadPoi(int poi_id) {
        UserPoi poi = null;
        String strPoi;
        try {
            PrefsWrapper pw = new PrefsWrapper(this);
            strPoi = pw.getString("poi_" + poi_id, false);
            pw.close();
            if (strPoi == null || strPoi.length() <= 0) {
                poi = null;
            } else {
                poi = new UserPoi();
                poi.fromJson(strPoi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poi;
    }

    private void switchCity(final String city_code, boolean mode) {
        UserLocation city = App.getUser().getCity();
        city.setCityCode(city_code);

        ServerDB serverDB = new ServerDB(this);
        serverDB.open();
        // The display name is looked up by code in the local ServerDB. The database is opened and
        // closed around this single lookup.
        String city_name = serverDB.getNameById(city_code);
        serverDB.close();
        city.setCityName(city_name);
        // 本地切换城市，标记拼车圈需要重新请求
        App.getAppState().groundCity = true;
        cityText.setText(city.getCityName());
        // The user is saved to preferences before the background thread runs, so the local state
        // already holds the new city if the server update fails.
        App.getUser().saveToPrefs(getApplicationContext());

        Thread updCityThread = new Thread(new Runnable() {

            @Override
            public void run() {
                UserApi userApi = new UserApi();
                HashMap<String, Object> userMap = new HashMap<String, Object>();
                // Reads the code from App.getUser() when the thread runs, not from city_code.
                userMap.put("cityCode", App.getUser().getCity().getCityCode());
                userMap.put("username", App.getUser().getUsername());
                userApi.updUser(App.getUser().getUsername(), userMap);
            }
        });
        updCityThread.start();

        PrefsWrapper pw = new PrefsWrapper(this);
        // city_manual is true when the user picked a code from the list and false when the "-1"
        // fallback chose the city.
        pw.putBoolean("city_manual", mode);
        pw.close();

    }

    /**
     * Ids mapped to a class start that activity. The identity and city rows open a dialog or the
     * city list instead and leave cls null, as does center_application_recommend, which does
     * nothing. Ids that are not listed are ignored.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Class<?> cls = null;
            int id = v.getId();
            if (id == R.id.center_address_set) {
                cls = CenterAddressActivity.class;
            } else if (id == R.id.center_help_support_layout) {
                cls = CenterHelpSupport.class;
            } else if (id == R.id.center_invite_contacter_layout) {
                cls = InviteContacter.class;
            } else if (id == R.id.center_account_manager_layout) {
                cls = CenterAccountManagerActivity.class;
            } else if (id == R.id.center_identity_layout) {
                showIdentityDialog();
            } else if (id == R.id.center_hot_recommend_layout) {
                cls = CenterExchangeActivity.class;
            } else if (id == R.id.center_top_up_text) {
                cls = CenterAliPay.class;
            } else if (id == R.id.center_integral_gift_layout) {
                cls = CenterIntegralTask.class;
            } else if (id == R.id.user_verify_layout) {
                cls = CenterUserVerify.class;
            } else if (id == R.id.center_ll_city) {
                openCityList();

            } else if (id == R.id.center_application_recommend) {

            } else if (id == R.id.center_car_service) {
                cls = BusinessActivity.class;
            } else if (id == R.id.my_gift_layout) {
                cls = MyGiftEventActivity.class;
            }
            Intent i;
            if (cls != null) {
                i = new Intent(MoreActivity.this, cls);
                MoreActivity.this.startActivity(i);
            }
        }
    };

    private void loadUserHead() {
        // The avatar is loaded by username into userHead. onCreate calls this, and so does
        // onResume when centerHead is set.
        UserInfo.setUserHead(App.getUser().getUsername(), userHead, -1, false);
    }

    final void shareTask() {
        // This is the same SNSShare flow as the prize share, but with the purpose "task" and a
        // fixed invitation text. It runs from the share image and from onCreate when the "share"
        // extra is present.
        String shareContent = "你还在挤公交车吗？ 快来与我一起拼车吧！低碳环保，拼车出行！";
        SNSShare shareParam = new SNSShare();
        shareParam.setShareContent(shareContent);
        shareParam.setSharePurpose("task");
        shareParam.setShareState("start");
        shareParam.setUsername(App.getUser().getUsername());
        WebUtils.postListener(shareContent,
                "http://www.carpool.example/dl/share/task.jpg", shareParam, this);
    }

    /**
     * doInBackground runs requestAuthState on a worker thread, and onPostExecute hands the result
     * to applyAuthState on the UI thread, where userVerifyBar is changed.
     */
    class GetUserVerify extends AsyncTask {

        @Override
        protected Object doInBackground(Object... data) {
            return requestAuthState((String[]) data);
        }

        @Override
        protected void onPostExecute(Object result) {
            RequestResult res = (RequestResult) result;
            applyAuthState(res);
        }

        protected RequestResult requestAuthState(String... uris) {
            UserApi userApi = new UserApi();
            return userApi.getUserAuthState(App.getUser().getUsername());
        }

        protected void applyAuthState(RequestResult result) {
            super.onPostExecute(result);
            // Each auth-state value is turned into an int by concatenating it with "" and parsing
            // the string. A value that is not an integer string, including a missing key that
            // yields "null", throws NumberFormatException.
            if (result.isCorrect()) {

                Map<String, Object> authState = (Map<String, Object>) result
                        .getObj("authState");
                userVerifyBar.setPhoneStatus(Integer.parseInt(""
                        + authState.get("phone")));
                userVerifyBar.setIdentityStatus(Integer.parseInt(""
                        + authState.get("idCard")));
                // The car status combines two values: "carPlate" and "driving".
                userVerifyBar.setCarStatus(Integer.parseInt(""
                        + authState.get("carPlate")),
                        Integer.parseInt("" + authState.get("driving")));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

}

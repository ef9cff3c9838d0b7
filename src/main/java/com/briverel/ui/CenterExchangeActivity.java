/*
 * Shows the current user's payout setup and routes to the screens that set, change or use it. Each
 * time the screen resumes, loadPayInfo fetches the pay-info map and the password flag on a worker
 * thread and stores the flag in hasPsw. It then switches views on the UI thread: the set-up row
 * when no payName is on record, or the account-manager and phone top-up rows when one is. The
 * click listeners, added once by setListeners, read hasPsw to choose between the password set-up
 * screen and the next step, so their choice follows the latest finished load. initViews must run
 * before setListeners and before any load, since both use the view fields.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.Map;

public class CenterExchangeActivity extends BaseActivity {
    LinearLayout withdrawAccountSetLayout;
    LinearLayout withdrawAccountManagerLayout;
    LinearLayout phoneTopUpLayout;
    LinearLayout logLayout;
    ProgressDialogStyle progressDialog;
    private Button operateButton;
    private ImageButton backButton;
    TextView currentAccountText;
    TextView buttonText;
    private TextView modifyAccountText;
    /**
     * Written by the loader thread and read by the click handlers. It stays false until the first
     * load finishes, so a tap before then routes to password set-up.
     */
    boolean hasPsw=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.center_exchange_activity);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate refreshes the account state whenever the user
        // comes back from another screen.
        loadPayInfo();
    }

    private  void loadPayInfo(){
        // A new dialog is created for each load and kept in the shared progressDialog field, which
        // the click handlers also reassign.
        progressDialog = ProgressDialogStyle.create(this);
        progressDialog.setMessage("正在获取数据");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PayApi payApi=new PayApi();
                // Two calls run in sequence on the same thread: the pay-info map under "payMap",
                // then the password flag under "flag". The UI update waits for both.
                RequestResult requestResult= payApi.isPayInfo(App.getCurrentUser().getUsername());
                final Map<String,Object> payInfoMap=(Map<String,Object>)requestResult.getObj("payMap");
                requestResult=payApi.isPayPsw(App.getCurrentUser().getUsername());
                hasPsw=requestResult.getBoolean("flag");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Three outcomes. A map with a payName shows the manager row with that
                        // name and the top-up row. A map without a payName, or a null map, shows
                        // the set-up row, with a prompt chosen by hasPsw.
                        if(payInfoMap!=null){
                            if(payInfoMap.get("payName")!=null){
                                withdrawAccountSetLayout.setVisibility(View.GONE);
                                withdrawAccountManagerLayout.setVisibility(View.VISIBLE);

                                currentAccountText.setText(payInfoMap.get("payName").toString());
                                phoneTopUpLayout.setVisibility(View.VISIBLE);
                            }else {
                                withdrawAccountSetLayout.setVisibility(View.VISIBLE);
                                withdrawAccountManagerLayout.setVisibility(View.GONE);
                                if(!hasPsw){
                                    buttonText.setText("请设置兑现密码!");
                                }else{
                                    buttonText.setText("请设置提现账号!");
                                }


                            }
                            // The log row is shown whenever a map came back, with or without a
                            // payName. It is left as it was when the map is null.
                            logLayout.setVisibility(View.VISIBLE);
                        }else{
                            withdrawAccountSetLayout.setVisibility(View.VISIBLE);
                            if(!hasPsw){
                                buttonText.setText("请设置兑现密码!");
                            }else{
                                buttonText.setText("请设置提现账号!");
                            }
                            withdrawAccountManagerLayout.setVisibility(View.GONE);

                        }
                        // Dismissed only after every view change above, so the dialog covers the
                        // whole refresh.
                        progressDialog.dismiss();
                    }
                });

            }
        }).start();

        // Shown right after the thread starts; dismissal comes from the runnable posted back to
        // the UI thread.
        progressDialog.show();
    }
    /**
     * Binds every view field from center_exchange_activity. onCreate calls it after
     * setContentView, because findViewById needs the inflated layout.
     */
    public void initViews() {
        withdrawAccountSetLayout = (LinearLayout) findViewById(R.id.center_withdraw_account_set);
        withdrawAccountManagerLayout=(LinearLayout) findViewById(R.id.center_withdraw_account_manager);
        backButton=(ImageButton) findViewById(R.id.common_header_btn_back);
        currentAccountText=(TextView)findViewById(R.id.current_account);
        operateButton=(Button)findViewById(R.id.operate_button);
        phoneTopUpLayout=(LinearLayout) findViewById(R.id.phone_top_up);
        modifyAccountText=(TextView)findViewById(R.id.modify_account);
        logLayout=(LinearLayout) findViewById(R.id.log_layout);
        buttonText=(TextView)findViewById(R.id.button_text);
    }

    public void setListeners() {
        // Goes to account set-up if a password exists and to password set-up otherwise, using the
        // hasPsw value from the last load.
        withdrawAccountSetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialogStyle.create(CenterExchangeActivity.this);
                progressDialog.setMessage("正在获取数据");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(hasPsw){
                            Intent intent = new Intent();
                            intent.setClass(CenterExchangeActivity.this, CenterWithDrawAccountSetActivity.class);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(CenterExchangeActivity.this, CenterWithDrawPswSetActivity.class);
                            startActivity(intent);
                        }
                        progressDialog.dismiss();
                    }
                }).start();
                progressDialog.show();

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens the cash-out form directly, without consulting hasPsw.
        operateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CenterExchangeActivity.this, CenterExchangeOperate.class);
                startActivity(intent);
            }
        });

        // If a password exists this opens the phone top-up, and otherwise the password set-up
        // screen.
        phoneTopUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialogStyle.create(CenterExchangeActivity.this);
                progressDialog.setMessage("正在获取数据");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(hasPsw){
                            Intent intent = new Intent();
                            intent.setClass(CenterExchangeActivity.this, CenterExchangeTopUp.class);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent();
                            intent.setClass(CenterExchangeActivity.this, CenterWithDrawPswSetActivity.class);
                            startActivity(intent);
                        }
                        progressDialog.dismiss();
                    }
                }).start();
                progressDialog.show();
            }
        });

        // Opens the account-modify screen, reachable only while the manager row is visible, that
        // is, once a payName is on record.
        modifyAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CenterExchangeActivity.this, CenterWithDrawAccountModify.class);
                startActivity(intent);
            }
        });

        // Opens the withdrawal history list.
        logLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CenterExchangeActivity.this, CenterExchangeLog.class));
            }
        });
    }
}

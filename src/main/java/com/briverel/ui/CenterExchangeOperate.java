/*
 * Takes a cash-out amount and password, checks them locally, and submits a withdrawal of type 0.
 * initViews shows the balance stored in preferences under "carbon_card". The button runs
 * validateInput and builds the parameter map only when it returns null, then passes the map to
 * submit. submit calls PayApi.addWithdrawal on a worker thread and reports back on the UI thread.
 * Success closes the screen, while a failure keeps it open with the server's message.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.PrefsWrapper;

import java.util.HashMap;
import java.util.Map;

public class CenterExchangeOperate extends BaseActivity {
    private Button operateButton;
    private ImageButton backButton;
    private TextView forgetPswText;
    private TextView currentBalanceText;
    EditText pswEdit;
    EditText moneyEdit;
    ProgressDialogStyle progressDialog;
    /**
     * A field rather than a local so both the worker runnable and the UI runnable can reach it:
     * the first assigns it, the second reads it.
     */
    RequestResult result=null;
    /**
     * Only displayed. validateInput does not compare the amount with it.
     */
    private double balance=0.00;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.center_exchange_operate);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    final void submit(final Map<String, Object> params) {
        progressDialog = ProgressDialogStyle.create(this);
        progressDialog.setMessage("正在操作...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayApi payApi=new PayApi();
                 result=payApi.addWithdrawal(params);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success finishes the activity and shows the server message. A non-null
                        // failure shows the message and leaves the form for another try. A null
                        // result only closes the dialog.
                        if(result!=null&&result.isCorrect()){
                            finish();
                            Toast.makeText(CenterExchangeOperate.this, result.getMsg(), Toast.LENGTH_SHORT).show();

                        }else if(result!=null){
                            Toast.makeText(CenterExchangeOperate.this, result.getMsg(), Toast.LENGTH_SHORT).show();

                        }
                        progressDialog.dismiss();
                    }
                });

            }
        }).start();

        progressDialog.show();
    }
    public void initViews() {
        operateButton=(Button)findViewById(R.id.operate_button);
        pswEdit=(EditText) findViewById(R.id.psw_edit);
        backButton=(ImageButton) findViewById(R.id.common_header_btn_back);
        moneyEdit=(EditText) findViewById(R.id.money_edit);
        forgetPswText=(TextView)findViewById(R.id.forget_psw);
        currentBalanceText=(TextView)findViewById(R.id.current_balance);
        // Opened, read once and closed right away. String concatenation formats the double with
        // Double.toString, so a stored 120 shows as 120.0.
        final PrefsWrapper pw = new PrefsWrapper(this);
        balance=pw.getDouble("carbon_card");
        pw.close();
        currentBalanceText.setText("当前余额:"+balance);
    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        forgetPswText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CenterExchangeOperate.this, CenterWithDrawPswModify.class);
                startActivity(intent);
            }
        });

        operateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String msg=validateInput();
                if(msg==null){
                    // The raw text is sent as the amount, the same string validateInput parsed.
                    // Type 0 sets this request apart from the top-up screen's type 1.
                    String money=moneyEdit.getText().toString();
                    String psw=pswEdit.getText().toString();
                    Map<String,Object> params=new HashMap<String, Object>();
                    params.put("username", App.getCurrentUser().getUsername());
                    params.put("money",money);
                    params.put("password",psw);
                    params.put("type",0);
                    submit(params);
                }else {
                    Toast.makeText(CenterExchangeOperate.this, msg, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Returns the first problem message, or null when the input passes. The checks run in order:
     * password, amount present, then minimum. The amount is compared as a decimal number, so "50"
     * passes and "49.5" fails.
     */
    final String validateInput(){
        String msg=null;
        String psw=pswEdit.getText().toString();
        String money=moneyEdit.getText().toString();
        if (psw.length()==0){
            msg="请输入兑现密码";
        }else    if (money.length()==0){
            msg="请输入金额";
        }else    if(Double.parseDouble(money)<50){
            msg="金额不能小于50！";
        }
        return msg;
    }
}

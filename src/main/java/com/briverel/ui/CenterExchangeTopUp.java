/*
 * Sends a phone top-up request made of a phone number, a password and an amount chosen from a
 * radio group. The button checks only that the phone and password fields are non-empty. It then
 * reads the checked radio button's label and drops its last character to get the amount. It sends
 * type 1 through the same PayApi.addWithdrawal call the cash-out form uses, and submit finishes
 * the screen with the server message on success.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.Map;

public class CenterExchangeTopUp extends BaseActivity {
    private Button operateButton;
    private EditText phoneEdit;
    private EditText pswEdit;
    RadioGroup moneyGroup;
    private ImageButton backButton;
    ProgressDialogStyle progressDialog;
    /**
     * Assigned on the worker thread and read in the runnable posted back to the UI thread.
     */
    RequestResult result=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.center_exchange_top_up);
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
                        // Only success gives feedback. On failure or a null result, the dialog
                        // closes and the form stays as it was, with no message.
                        if(result!=null&&result.isCorrect()){
                            finish();
                            Toast.makeText(CenterExchangeTopUp.this, result.getMsg(), Toast.LENGTH_SHORT).show();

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
        phoneEdit=(EditText) findViewById(R.id.phone_edit);
        pswEdit=(EditText) findViewById(R.id.psw_edit);
        backButton=(ImageButton) findViewById(R.id.common_header_btn_back);
        moneyGroup=(RadioGroup) findViewById(R.id.money_group);
    }

    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        operateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isInputComplete()){
                    // Looks up the checked radio button by the id the group reports, to read its
                    // label.
                    RadioButton radioButton=(RadioButton)CenterExchangeTopUp.this.findViewById(moneyGroup.getCheckedRadioButtonId());
                    // Drops the label's last character. A label of "30" followed by a
                    // one-character unit gives "30".
                    String money=radioButton.getText().toString().substring(0,radioButton.getText().toString().length()-1);
                    Map<String,Object> params=new HashMap<String, Object>();
                    params.put("username", App.getCurrentUser().getUsername());
                    params.put("money",money);
                    params.put("phone",phoneEdit.getText().toString());
                    params.put("password",pswEdit.getText().toString());
                    // Type 1 marks a top-up, as opposed to the cash-out form's type 0, on the
                    // shared withdrawal call.
                    params.put("type",1);

                    submit(params);
                }else {
                    Toast.makeText(CenterExchangeTopUp.this, "请输入完整信息后提交", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * True only when phone and password both have at least one character; the content is not
     * checked further, so "1" passes.
     */
    final boolean isInputComplete(){
        String phone=phoneEdit.getText().toString();
        String psw=pswEdit.getText().toString();
        if (phone.length()>0&&psw.length()>0){
            return true;
        }
        return false;
    }
}

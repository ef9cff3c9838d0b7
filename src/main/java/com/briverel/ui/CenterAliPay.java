/*
 * Lets the user recharge a balance through Alipay: pick one of six fixed amounts, then build,
 * register, sign and hand off an order. On create, a worker thread fetches merchant settings
 * (partner, seller, notify URL, RSA key) into payInfo. The pay button runs AliPayTask, which
 * builds the order and registers it with the server off the main thread, then signs it on the main
 * thread and passes it to AliPayClient. The result comes back as a message to handler, which
 * parses resultStatus and, on success, flags the balance for refresh and closes the screen.
 */
package com.briverel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.common.AliPayClient;
import com.briverel.common.ConnectivityChecker;
import com.briverel.common.DialogUtils;
import com.briverel.common.PayResult;
import com.briverel.common.RsaSigner;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.PayApi;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.utils.PrefsWrapper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * 支付宝支付界面
 */

public class CenterAliPay extends BaseActivity {

    /**
     * The what value passed to AliPayClient, and the only case handleMessage acts on; other values
     * fall to the default branch.
     */
    public static final int SDK_PAY_FLAG = 1;
    static String brandName = "SampleBrand";
    Button chooseButton;
    private Button clientButton;
    private ImageButton backButton;
    String subject;
    String body;
    String totalFee;
    private String orderInfo;
    private ProgressDialog progressDialog = null;
    /**
     * Merchant settings that loadPayInfo stores from a worker thread; hasPartnerAndSeller,
     * buildOrderInfo and signOrderInfo read them.
     */
    Map<String, Object> payInfo = null;
    /**
     * Receives the payment result as a String in msg.obj; any exception, including a failed cast,
     * is printed and swallowed by the outer catch.
     */
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg2) {
            try {
                String strRet = (String) msg2.obj;
                switch (msg2.what) {
                    case SDK_PAY_FLAG: {
                        dismissProgress();
                        DialogUtils.showMessage(brandName, strRet);
                        try {
                            // Takes the text between the braces: for
                            // "resultStatus={9000};memo={}", a is 0, the start is 0 + 14 = 14, b
                            // is 18, so the substring is "9000".
                            int a = strRet.indexOf("resultStatus=");
                            int b = strRet.indexOf("};memo=");
                            String resultStatus = strRet.substring(a + "resultStatus={".length(), b);
                            PayResult payResult = new PayResult(strRet);
                            payResult.parse();
                            // Only "9000" counts as success; any other status shows the failure
                            // alert.
                            if (resultStatus.equals("9000")) {
                                // Stores need_update_balance as true before the success dialog
                                // appears; the dialog's OK button then finishes the activity.
                                PrefsWrapper prefsWrapper = new PrefsWrapper(CenterAliPay.this);
                                prefsWrapper.putBoolean("need_update_balance", true);
                                prefsWrapper.close();
                                AlertDialog.Builder builder = new AlertDialog.Builder(CenterAliPay.this);
                                builder.setIcon(R.drawable.infoicon);
                                builder.setTitle("提示");
                                builder.setMessage("支付成功。");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                            } else {
                                DialogUtils.showAlert(CenterAliPay.this, "提示", "支付失败。", R.drawable.infoicon);
                            }
                        } catch (Exception e) {
                            // If either marker is missing, substring or the PayResult parse
                            // throws, and the raw result text is shown instead.
                            e.printStackTrace();
                            DialogUtils.showAlert(CenterAliPay.this, "提示", strRet, R.drawable.infoicon);
                        }
                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker connectivityChecker = new ConnectivityChecker(this);
        connectivityChecker.isConnected();
        setContentView(R.layout.alipay_recharge);
        bindViews();
        // Starts the payInfo fetch without waiting for it, so payInfo stays null until the worker
        // thread stores it.
        loadPayInfo();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                onBackPressed();
            }
        });
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                new AlertDialog.Builder(CenterAliPay.this).setTitle("选择充值金额").setItems(new String[]{"5元", "10元",
                        "30元", "50元", "100元", "200元"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item index picks the amount; for example, index 2 sets subject
                        // "充值30元", body "30元" and totalFee "30", and the button then shows body.
                        switch (which) {
                            default:
                                break;
                            case 0:
                                subject = "充值5元";
                                body = "5元";
                                totalFee = "5";
                                break;
                            case 1:
                                subject = "充值10元";
                                body = "10元";
                                totalFee = "10";
                                break;
                            case 2:
                                subject = "充值30元";
                                body = "30元";
                                totalFee = "30";
                                break;
                            case 3:
                                subject = "充值50元";
                                body = "50元";
                                totalFee = "50";
                                break;
                            case 4:
                                subject = "充值100元";
                                body = "100元";
                                totalFee = "100";
                                break;
                            case 5:
                                subject = "充值200元";
                                body = "200元";
                                totalFee = "200";
                                break;
                        }
                        chooseButton.setText(body);
                    }
                }).show();
            }
        });
        clientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramAnonymousView) {
                // The chooser sets all three order fields together, so this is true once any
                // amount has been picked; otherwise a toast asks for one.
                if (isOrderReady()) {
                    new AliPayTask().execute();
                    return;
                }
                Toast.makeText(CenterAliPay.this, "请选择金额.!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("CutPasteId")
    private void bindViews() {
        chooseButton = ((Button) findViewById(R.id.alipay_recharge_choose_button));
        clientButton = ((Button) findViewById(R.id.alipay_recharge_client_btn));
        backButton = (ImageButton) findViewById(R.id.alipay_recharge_back_btn);
    }

    /**
     * Calls PayApi off the main thread and stores the "payInfo" entry of its result both in the
     * field and in the app-wide global data.
     */
    private void loadPayInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestResult requestResult = new PayApi().getAliPayInfo();
                payInfo = (Map<String, Object>) requestResult.getObj("payInfo");
                App.getGlobalData().put("payInfo", payInfo);
            }
        }).start();
    }

    final boolean isOrderReady() {
        return subject != null && body != null && totalFee != null;
    }

    /**
     * check the account info if it is valid
     */
    private boolean hasPartnerAndSeller() {
        // Requires non-empty PARTNER and SELLER values whenever payInfo is present.
        if (payInfo != null) {
            String partner = payInfo.get("PARTNER").toString();
            String seller = payInfo.get("SELLER").toString();
            return !(partner == null || partner.length() <= 0 || seller == null || seller.length() <= 0);
        }
        // With payInfo not yet loaded this returns true, so the check rejects only settings that
        // were loaded with blank values.
        return true;
    }

    /**
     * 浏览者的登录用户名都要提交给支付宝
     */
    public String buildOrderInfo() {
        // Builds key="value" pairs joined by '&' in a fixed order: partner, seller, out_trade_no,
        // subject, body, total_fee, notify_url. The subject also carries the logged-in username
        // after a comma, e.g. subject="充值10元,name".
        String out_trade_no = generateOutTradeNo();
        String orderInfo = "partner=" + "\"" + payInfo.get("PARTNER").toString() + "\"";
        orderInfo += "&";
        orderInfo += "seller=" + "\"" + payInfo.get("SELLER").toString() + "\"";
        orderInfo += "&";
        orderInfo += "out_trade_no=" + "\"" + out_trade_no + "\"";
        orderInfo += "&";
        orderInfo += "subject=" + "\"" + this.subject + "," + App.getUser().getUsername() + "\"";
        orderInfo += "&";
        orderInfo += "body=" + "\"" + this.body + "\"";
        orderInfo += "&";
        orderInfo += "total_fee=" + "\"" + this.totalFee + "\"";
        orderInfo += "&";
        orderInfo += "notify_url=" + "\"" + payInfo.get("ALIPAY_ACTION").toString() + "\"";
        // Registers the order number and amount with the server before returning; on failure, the
        // empty string makes AliPayTask.pay stop with a retry toast.
        boolean isSuccess = submitAliPayOrder(out_trade_no, this.totalFee);
        if (!isSuccess)
            return "";
        return orderInfo;
    }

    /**
     * 告诉服务端用户要充值，充值金额是多少
     *
     * @param money
     */
    public boolean submitAliPayOrder(String orderNo, String money) {
        // Sends the username, order number and amount through UserApi and returns the result's
        // isCorrect flag; it runs inside AliPayTask.doInBackground.
        UserApi userApi = new UserApi();
        RequestResult result = userApi.aliPay(App.getUser().getUsername(), orderNo, money);
        return result.isCorrect();
    }

    /**
     * Joins a month-day-hour-minute-second stamp (10 digits) with the decimal text of a random int
     * and keeps 15 characters; e.g. 0315142530 + 123456789 gives 031514253012345. A negative int
     * contributes its minus sign.
     */
    String generateOutTradeNo() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmmss");
        String str1 = simpleDateFormat.format(new Date());
        Random random = new Random();
        int i = random.nextInt();
        String str2 = str1 + i;
        return str2.substring(0, 15);
    }

    /**
     * Produces the sign_type="RSA" pair that is appended after the signature.
     */
    String getSignType() {
        return "sign_type=" + "\"" + "RSA" + "\"";
    }

    /**
     * Signs the unsigned order string with the RSA_PRIVATE value from payInfo via RsaSigner and
     * returns the signature.
     */
    String signOrderInfo(String sign_type, String orderInfo) {

        String sign = RsaSigner.sign(orderInfo, payInfo.get("RSA_PRIVATE").toString());
        return sign;
    }

    /**
     * Dismisses and clears progressDialog if it is set, and swallows any exception thrown by
     * dismiss.
     */
    void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a dialog cancel into a Back key press on the given activity, passing a null KeyEvent.
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    public class AliPayTask extends AsyncTask<String, Integer, RequestResult> {

        /**
         * This initial dialog is replaced in onPreExecute by the one from
         * ProgressDialogStyle.create.
         */
        ProgressDialogStyle loadingDialog = new ProgressDialogStyle(CenterAliPay.this);

        @Override
        protected RequestResult doInBackground(String... params) {
            // Builds and registers the order off the main thread and stores it in the outer
            // orderInfo field; the method returns null, so pay works from that field, not from its
            // argument.
            orderInfo = buildOrderInfo();
            return null;
        }

        @Override
        protected void onPostExecute(RequestResult result) {
            pay(result);
        }

        @Override
        protected void onPreExecute() {
            // Shows a loading dialog before the background work; pay dismisses it after the
            // empty-order check or after the payment hand-off.
            loadingDialog = ProgressDialogStyle.create(CenterAliPay.this);
            loadingDialog.setMessage("Loding...");
            loadingDialog.show();
        }

        protected void pay(RequestResult result) {
            ConnectivityChecker connectivityChecker = new ConnectivityChecker(CenterAliPay.this);
            // The rest of pay runs only when the device reports a connection.
            if (connectivityChecker.isConnected()) {
                if (!hasPartnerAndSeller()) {
                    DialogUtils.showAlert(CenterAliPay.this, "提示", "缺少partner或者seller",
                            R.drawable.infoicon);
                    return;
                }

                try {
                    // An empty string means submitAliPayOrder failed inside buildOrderInfo.
                    if (orderInfo.equals("")) {
                        Toast.makeText(CenterAliPay.this, "加载信息失败,请重试.!", Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                        return;
                    }
                    // start the pay.
                    String signType = getSignType();
                    // The signature covers the plain order string, and only the signature is
                    // URL-encoded before it is appended as sign="..." followed by sign_type="RSA".
                    String strSign = signOrderInfo(signType, orderInfo);
                    Log.v("sign:", strSign);
                    // 仅需对sign 做URL编码
                    strSign = URLEncoder.encode(strSign);
                    String info = orderInfo + "&sign=" + "\"" + strSign + "\"" + "&" + getSignType();
                    Log.v("orderInfo:", info);
                    AliPayClient aliPayClient = new AliPayClient();
                    // handler and SDK_PAY_FLAG go along so the result can reach handleMessage;
                    // when pay returns true, the activity's progress dialog is cleared.
                    if (aliPayClient.pay(info, handler, SDK_PAY_FLAG, CenterAliPay.this))
                        dismissProgress();

                } catch (Exception ex) {
                    // Any exception while signing or starting the payment shows the
                    // remote_call_failed toast, and the loading dialog is still dismissed below.
                    Toast.makeText(CenterAliPay.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
            }
        }
    }
}

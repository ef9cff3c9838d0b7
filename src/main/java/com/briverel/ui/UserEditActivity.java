/*
 * Lets the signed-in user view and edit profile details: real name, ID number, profession, phone,
 * sex, and whether the profile is open or secret. onCreate binds the views, attaches the
 * listeners, then starts GetInfo, which loads the profile off the main thread and fills the form
 * through showUserInfo. Saving runs UpDateInfo, which reads the form through collectUserInfo and
 * uploads it. Both tasks show a progress dialog from onPreExecute until their result has been
 * handled. The sex field is shared with SexDialogListener, which writes it together with the
 * button label.
 */
package com.briverel.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserInfoDetail;
import com.briverel.hessian.UserApi;
import com.briverel.ui.widgets.ProgressDialogStyle;

@SuppressWarnings("rawtypes")
public class UserEditActivity extends BaseActivity {
    private TextView nicknameText;
    private TextView pointText;
    private ImageButton backButton;
    private Button saveButton;
    private EditText realNameEdit;
    /**
     * Package-visible so SexDialogListener can relabel it after a pick.
     */
    Button sexButton;
    private EditText identityNumberEdit;
    private EditText professionEdit;
    private EditText phoneEdit;
    private RadioButton openRadio;
    private RadioButton secrecyRadio;
    // 1 = male, 0 = female
    int sex = 1;
    // 1 = open, 0 = secret
    private int secrecy = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_edit_activity);
        // findViews must run before setListeners, which calls methods on the buttons it looks up.
        findViews();
        setListeners();
        //获取资料
        new GetInfo().execute(new Integer[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void findViews() {
        nicknameText = (TextView) findViewById(R.id.center_user_nickname);
        pointText = (TextView) findViewById(R.id.center_user_point);
        backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
        saveButton = (Button) findViewById(R.id.user_edit_save_button);

        realNameEdit = (EditText) findViewById(R.id.user_edit_real_name);
        sexButton = (Button) findViewById(R.id.user_edit_sex_button);
        identityNumberEdit = (EditText) findViewById(R.id.user_edit_identity_number);
        professionEdit = (EditText) findViewById(R.id.user_edit_profession);
        phoneEdit = (EditText) findViewById(R.id.user_edit_phone);
        openRadio = (RadioButton) findViewById(R.id.user_edit_rb_open);
        secrecyRadio = (RadioButton) findViewById(R.id.user_edit_rb_secrecy);
    }

    public void setListeners() {
        backButton.setOnClickListener(new BackClickListener(this));
        saveButton.setOnClickListener(new SaveClickListener(this));
        sexButton.setOnClickListener(new SexClickListener(this));
    }

    /**
     * Builds the upload payload from the current form; the username comes from the app's current
     * user, not from any form field.
     */
    private UserInfoDetail collectUserInfo() {
        UserInfoDetail userInfoDetail = new UserInfoDetail();
        userInfoDetail.setUsername(App.getCurrentUser().getUsername());
        userInfoDetail.setRealName(realNameEdit.getText().toString());
        userInfoDetail.setIdentityNumber(identityNumberEdit.getText().toString());
        userInfoDetail.setProfession(professionEdit.getText().toString());
        userInfoDetail.setPhone(phoneEdit.getText().toString());
        // Only the open radio decides secrecy: checked gives 1, unchecked gives 0, and the field
        // is overwritten on each call.
        if (openRadio.isChecked())
            secrecy = 1;
        else
            secrecy = 0;
        userInfoDetail.setSecrecy(secrecy);
        // sex holds the loaded value or the last dialog choice, and stays 1 until either
        // arrives.
        userInfoDetail.setSex(sex);
        return userInfoDetail;
    }

    private void showUserInfo(UserInfoDetail userInfoDetail) {
        realNameEdit.setText(userInfoDetail.getRealName());
        identityNumberEdit.setText(userInfoDetail.getIdentityNumber());
        professionEdit.setText(userInfoDetail.getProfession());
        phoneEdit.setText(userInfoDetail.getPhone());
        // Any secrecy other than 1 checks the secret radio; both radios are set explicitly so
        // exactly one ends up checked.
        if (userInfoDetail.getSecrecy().intValue() == 1) {
            openRadio.setChecked(true);
            secrecyRadio.setChecked(false);
        } else {
            openRadio.setChecked(false);
            secrecyRadio.setChecked(true);
        }
        // sex is stored before relabeling, so a save without opening the dialog sends the loaded
        // value; any code other than 1 is labeled as female.
        sex = userInfoDetail.getSex().intValue();
        if (userInfoDetail.getSex().intValue() == 1)
            sexButton.setText("男");
        else
            sexButton.setText("女");
    }

    /**
     * Loads the current user's profile on a background thread; because AsyncTask is raw here,
     * parameters and result are cast by hand.
     */
    class GetInfo extends AsyncTask {
        ProgressDialogStyle progressDialog;

        {
            // Created in the instance initializer, so the dialog already exists when onPreExecute
            // shows it.
            progressDialog = ProgressDialogStyle.create(UserEditActivity.this);
        }

        @Override
        protected Object doInBackground(Object... arg0) {

            // The Integer[] cast matches the new Integer[0] passed to execute; the parameters are
            // otherwise unused.
            return requestUserInfo((Integer[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUserInfo((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在获取资料...");
            progressDialog.show();
        }

        protected RequestResult requestUserInfo(Integer... params) {
            return new UserApi().getUserInfoDetail(App.getCurrentUser().getUsername());
        }

        protected void handleUserInfo(RequestResult result) {
            // A null or incorrect result shows a short failure toast and leaves the form
            // unchanged; the dialog is dismissed in both cases.
            if (result != null && result.isCorrect()) {
                // The profile object is carried under the "info" key of the result.
                UserInfoDetail userInfoDetail = (UserInfoDetail) result.getObj("info");
                showUserInfo(userInfoDetail);
            } else {
                Toast.makeText(UserEditActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
            }

            progressDialog.dismiss();
        }
    }

    /**
     * Uploads the form contents built by collectUserInfo for the current user, then shows the
     * server's message in a toast.
     */
    class UpDateInfo extends AsyncTask {
        ProgressDialogStyle progressDialog;

        {
            progressDialog = ProgressDialogStyle.create(UserEditActivity.this);
        }

        @Override
        protected Object doInBackground(Object... arg0) {

            return requestUpdate((Integer[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUpdateResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在上传资料...");
            progressDialog.show();
        }

        protected RequestResult requestUpdate(Integer... params) {
            // The username is passed both as an argument and inside the payload that
            // collectUserInfo builds.
            return new UserApi().updateUserInfoDetail(App.getCurrentUser().getUsername(), collectUserInfo());
        }

        protected void handleUpdateResult(RequestResult result) {
            // Success and failure both show the message returned by the server, and then the
            // dialog is closed.
            if (result.isCorrect()) {
                Toast.makeText(UserEditActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UserEditActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

}

/*
 * Presents an account-management menu whose four rows each start a different activity, plus a
 * header back button that acts like the system Back key. onCreate inflates the layout, then
 * bindViews looks up the rows and the button, and bindListeners attaches handlers to them. The
 * four rows share one click listener that picks the target activity from the clicked view's id.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.briverel.R;

public class CenterAccountManagerActivity extends BaseActivity {
    private LinearLayout withdrawAccountLayout;
    private LinearLayout pswLayout;
    private LinearLayout detailLayout;
    private LinearLayout withdrawPswLayout;
    private ImageButton backButton;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.center_account_manager_activity);
        // bindViews has to run first, because bindListeners calls setOnClickListener on the fields
        // it fills, and those fields are null until then.
        bindViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        // onResume does no work beyond the superclass call.
        super.onResume();

    }

    /**
     * 绑定view
     */
    public void bindViews() {
        withdrawAccountLayout = (LinearLayout) findViewById(R.id.center_account_manager_withdraw_account);
        withdrawPswLayout = (LinearLayout) findViewById(R.id.center_account_manager_withdraw_psw);
        pswLayout = (LinearLayout) findViewById(R.id.center_account_manager_psw);
        detailLayout = (LinearLayout) findViewById(R.id.center_account_manager_detail);
        backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
    }

    /**
     * 绑定listener
     */
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        // One listener serves all four rows and maps the clicked view's id to a target screen; for
        // example, a click on center_account_manager_psw starts CenterPswModify.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                Intent intent = null;
                if (paramAnonymousView.getId() == R.id.center_account_manager_withdraw_account)
                    intent = new Intent(CenterAccountManagerActivity.this, CenterWithDrawAccountActivity.class);
                else if (paramAnonymousView.getId() == R.id.center_account_manager_psw)
                    intent = new Intent(CenterAccountManagerActivity.this, CenterPswModify.class);
                else if (paramAnonymousView.getId() == R.id.center_account_manager_detail)
                    intent = new Intent(CenterAccountManagerActivity.this, BillDetail.class);
                else if (paramAnonymousView.getId() == R.id.center_account_manager_withdraw_psw)
                    intent = new Intent(CenterAccountManagerActivity.this, CenterWithDrawPswActivity.class);
                // An id that matches none of the four branches leaves intent null, so such a click
                // starts nothing.
                if (intent != null)
                    startActivity(intent);
            }
        };
        withdrawAccountLayout.setOnClickListener(onClickListener);
        withdrawPswLayout.setOnClickListener(onClickListener);
        pswLayout.setOnClickListener(onClickListener);
        detailLayout.setOnClickListener(onClickListener);
    }

}

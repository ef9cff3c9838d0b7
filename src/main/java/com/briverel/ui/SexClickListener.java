/*
 * Shows a two-item sex picker dialog when the sex button is tapped. SexDialogListener handles the
 * pick and reaches the activity through this object.
 */
package com.briverel.ui;

import android.app.AlertDialog;
import android.view.View;

class SexClickListener implements View.OnClickListener {
    final UserEditActivity activity;

    SexClickListener(UserEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        new AlertDialog.Builder(activity)
                .setTitle("选择您的性别")
                .setItems(new String[]{"男", "女"}, new SexDialogListener(this))
                .show();

    }
}

/*
 * Runs a new UpDateInfo upload task for each tap on save, since an AsyncTask instance can run only
 * once.
 */
package com.briverel.ui;

import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final UserEditActivity activity;

    SaveClickListener(UserEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.new UpDateInfo().execute(new Integer[0]);
    }
}

/*
 * Forwards a tap on the edit screen's back button to the activity's onBackPressed.
 */
package com.briverel.ui;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final UserEditActivity activity;

    BackClickListener(UserEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}

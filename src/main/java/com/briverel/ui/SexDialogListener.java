/*
 * Applies the sex picked in the dialog to the edit activity. It updates both the button label and
 * the sex code that is later sent on save.
 */
package com.briverel.ui;

import android.content.DialogInterface;

class SexDialogListener implements DialogInterface.OnClickListener {
    final SexClickListener owner;

    SexDialogListener(SexClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the picked item's index: item 0 stores code 1, item 1 stores code 0, and any
        // other value changes nothing.
        switch (which) {
            case 0:
                owner.activity.sexButton.setText("男");
                owner.activity.sex = 1;
                break;
            case 1:
                owner.activity.sexButton.setText("女");
                owner.activity.sex = 0;
                break;
            default:
                break;
        }
    }
}

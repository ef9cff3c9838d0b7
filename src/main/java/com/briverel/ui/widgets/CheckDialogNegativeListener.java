/*
 * Click handler for CheckDialog's negative button. It passes the dialog and BUTTON_NEGATIVE to the
 * builder's negative listener, read at click time, and just dismisses the dialog when no listener
 * is set. When a listener is set, the dialog stays open unless that listener closes it.
 */
package com.briverel.ui.widgets;

import android.content.DialogInterface;
import android.view.View;

class CheckDialogNegativeListener implements android.view.View.OnClickListener
{
	final CheckDialog.Builder builder;

	CheckDialogNegativeListener(CheckDialog.Builder builder, CheckDialog dialog)
	{
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
    public void onClick(View v)
    {
        if (builder.negativeListener != null)
            builder.negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        else
            dialog.dismiss();
    }

    private final CheckDialog dialog;
}

/*
 * Click handler for CheckDialog's positive button. It passes the dialog and BUTTON_POSITIVE to the
 * builder's positive listener, read at click time, and just dismisses the dialog when no listener
 * is set. When a listener is set, the dialog stays open unless that listener closes it.
 */
package com.briverel.ui.widgets;

import android.content.DialogInterface;
import android.view.View;

class CheckDialogPositiveListener implements android.view.View.OnClickListener
{
	final CheckDialog.Builder builder;

	CheckDialogPositiveListener(CheckDialog.Builder builder, CheckDialog dialog)
	{
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
    public void onClick(View v)
    {
        if (builder.positiveListener != null)
            builder.positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        else
            dialog.dismiss();
    }

    private final CheckDialog dialog;
}

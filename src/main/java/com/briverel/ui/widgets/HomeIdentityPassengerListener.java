/*
 * Click handler for the passenger button of HomeIdentityChooseDialog. It sets the current user's
 * role to 1 and saves not_show_identity_dialog as true when the dialog's check box is ticked. It
 * then dismisses the dialog.
 */
package com.briverel.ui.widgets;

import android.view.View;

import com.briverel.App;
import com.briverel.utils.PrefsWrapper;

class HomeIdentityPassengerListener implements android.view.View.OnClickListener
{
	final HomeIdentityChooseDialog.Builder builder;

	HomeIdentityPassengerListener(HomeIdentityChooseDialog.Builder builder, HomeIdentityChooseDialog dialog)
	{
		this.builder = builder;
		this.dialog = dialog;
	}

	@Override
    public void onClick(View v)
    {
        App.getCurrentUser().setRole(1);
        if (dialog.notShowCheck.isChecked())
        {
        	PrefsWrapper.Prefs.putBoolean("not_show_identity_dialog", true);
        }
        dialog.dismiss();
    }

    private final HomeIdentityChooseDialog dialog;
}

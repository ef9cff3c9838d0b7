/*
 * A dialog that asks the user to pick between a car-owner role and a passenger role, with a check
 * box to stop asking. Builder.create inflates home_identity_choose_dialog and wires each button to
 * its role listener, which sets the current user's role, may save the opt-out preference and
 * dismisses the dialog. The showIdentityDialog overloads build and show the dialog, and one of
 * them rewraps both buttons so a caller's callback runs after the role listener.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.briverel.R;

public class HomeIdentityChooseDialog extends Dialog {

    public HomeIdentityChooseDialog(Context context, int theme) {
        super(context, theme);
    }

    public HomeIdentityChooseDialog(Context context) {
        super(context);
    }

    /**
     * Registers the caller's dismiss listener, which runs however the dialog closes, including
     * through either button.
     */
    public static void showIdentityDialog(Context context, String title, OnDismissListener dismiss) {
        HomeIdentityChooseDialog.Builder builder = new HomeIdentityChooseDialog.Builder(context);
        builder.setTitle(title).setOnDismissListener(dismiss);
        builder.create().show();
    }
    /**
     * Tells the listener which button was pressed, after that button's own role listener ran:
     * the passenger button reports true, the car-owner button false. Leaving the dialog with Back
     * reports nothing.
     */
    public static void showIdentityDialog(Context context, String title, CheckForPassengerListener listener) {
        HomeIdentityChooseDialog.Builder builder = new HomeIdentityChooseDialog.Builder(context);
        builder.setTitle(title);
        HomeIdentityChooseDialog dialog = builder.create();
        // These wrappers replace the listeners that create installed, each holding a fresh role
        // listener, so each button sets the role once and then reports.
        reportChoice(dialog.carOwnerButton, new HomeIdentityCarOwnerListener(builder, dialog), listener, false);
        reportChoice(dialog.passengerButton, new HomeIdentityPassengerListener(builder, dialog), listener, true);
        dialog.show();
    }

    private static void reportChoice(Button button, final View.OnClickListener roleListener,
            final CheckForPassengerListener listener, final boolean isPassenger) {
        // The dialog is already dismissed when the callback runs, because the role listener
        // dismisses it before returning.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleListener.onClick(v);
                listener.checkForPassenger(isPassenger);
            }
        });
    }

    public interface CheckForPassengerListener {
        void checkForPassenger(boolean isPassenger);
    }

    /**
     * Uses only the context and title; the message, both listeners and the flags are not read.
     */
    public static void showIdentityDialog(Context context, String title, String message, OnClickListener positive, OnClickListener negitive, int flags){
    	HomeIdentityChooseDialog.Builder builder = new HomeIdentityChooseDialog.Builder(context);
    	builder.setTitle(title);
    	builder.create().show();
    }
    
    /**
     * These are private, but this class's static methods reach them on dialogs built by create.
     */
    private Button carOwnerButton, passengerButton;
    /**
     * Package-private so both role listeners can check whether the opt-out box is ticked.
     */
    CheckBox notShowCheck;

    public static class Builder
    {
        private Context context;
        private String title;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }


        public Builder setOnDismissListener(
                DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        /**
         * Unlike CheckDialog, both buttons are always shown. The title comes from setTitle and
         * stays null when none was set, which leaves the title view empty.
         */
        public HomeIdentityChooseDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final HomeIdentityChooseDialog dialog = new HomeIdentityChooseDialog(context,
                    R.style.MsgDialog);
            View layout = inflater.inflate(R.layout.home_identity_choose_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            dialog.carOwnerButton = ((Button) layout.findViewById(R.id.carowner_button));
            dialog.passengerButton = ((Button)layout.findViewById(R.id.passenger_button));
            dialog.notShowCheck = ((CheckBox)layout.findViewById(R.id.checkbox));
            dialog.carOwnerButton.setOnClickListener(new HomeIdentityCarOwnerListener(this, dialog));
            dialog.passengerButton.setOnClickListener(new HomeIdentityPassengerListener(this, dialog));
            dialog.setContentView(layout);
            // A null listener is skipped, so the dialog then has no dismiss listener.
            if (dismissListener != null)
                dialog.setOnDismissListener(dismissListener);
            return dialog;

        }
    }
}

/*
 * A dialog with a title, an optional message, up to two buttons and seven check boxes whose states
 * map to a bit mask. Builder collects the texts, listeners and starting mask. create inflates
 * check_dialog, binds the buttons to CheckDialogPositiveListener and CheckDialogNegativeListener,
 * looks up the seven boxes and ticks them from the mask. After the user acts, getCheckedFlags
 * folds the boxes back into a mask. The check box fields are set only by create, so both mask
 * methods need a dialog built that way.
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

public class CheckDialog extends Dialog {


	public CheckDialog(Context context, int theme) {
		super(context, theme);
	}

	public CheckDialog(Context context) {
		super(context);
	}

    /**
     * Builds and shows a dialog with fixed confirm and cancel labels. A null listener on either
     * button falls back to plain dismissal inside that button's listener class.
     */
    public static void showConfirm(Context context, String title, String message, OnClickListener positive, OnClickListener negitive, int flags){
        CheckDialog.Builder builder = new CheckDialog.Builder(context);
        builder.setPositiveButton("确定", positive).setNegativeButton("取消", negitive)
               .setTitle(title).setMessage(message);
        builder.setFlags(flags);
        builder.create().show();
    }
    
    /**
     * Box n stands for bit 2^(n-1), so check1 is 1 and check7 is 64.
     */
    private CheckBox check1,check2,check3,check4,check5,check6,check7;
    
    /**
     * ORs together the bit of each ticked box. For example, boxes 1, 3 and 7 ticked give 1 | 4 |
     * 64 = 69, and no ticked box gives 0.
     */
    public int getCheckedFlags(){
    	int flag =0;
    	if (check1.isChecked()) {
			flag = flag | 1;
		}
    	if (check2.isChecked()) {
			flag = flag | 2;
		}
    	if (check3.isChecked()) {
			flag = flag | 4;
		}
    	if (check4.isChecked()) {
			flag = flag | 8;
		}
    	if (check5.isChecked()) {
			flag = flag | 16;
		}
    	if (check6.isChecked()) {
			flag = flag | 32;
		}
    	if (check7.isChecked()) {
			flag = flag | 64;
		}
    	return flag;
    }
    
    /**
     * Only ever ticks boxes. A box whose bit is clear keeps the state it already had, which for a
     * freshly inflated layout is the layout's default.
     */
    public static void applyFlags(CheckDialog dialog,int flags){
    	// 31 is 1|2|4|8|16, so this branch ticks the first five boxes and leaves the sixth and
    	// seventh untouched, which is the same result the per-bit branch gives for 31.
    	if (flags == 31) {
    		dialog.check1.setChecked(true);
    		dialog.check2.setChecked(true);
    		dialog.check3.setChecked(true);
    		dialog.check4.setChecked(true);
    		dialog.check5.setChecked(true);
		}else {
			if ((flags & 1) == 1) {
				dialog.check1.setChecked(true);
			}
			if ((flags & 2) == 2) {
				dialog.check2.setChecked(true);
			}
			if ((flags & 4) == 4) {
				dialog.check3.setChecked(true);
			}
			if ((flags & 8) == 8) {
				dialog.check4.setChecked(true);
			}
			if ((flags & 16) == 16) {
				dialog.check5.setChecked(true);
			}
			if ((flags & 32) == 32) {
				dialog.check6.setChecked(true);
			}
			if ((flags & 64) == 64) {
				dialog.check7.setChecked(true);
			}
		}
    }
	

    /**
     * Every field is read when create runs, except the two click listeners, which the button
     * listener classes read from this builder at click time.
     */
    public static class Builder
    {
        private Context context;
        private String title, positiveText, negativeText, message;
        private View contentView;
        /**
         * These are package-private so the button listener classes in this package can read them;
         * replacing one after create still changes what a click does.
         */
        DialogInterface.OnClickListener positiveListener, negativeListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnKeyListener keyListener;
		private int flags;

        /**
         * Returns void, unlike the other setters, so it has to be the last call in any chain.
         */
        public void setMessage(String message){
            this.message = message;
        }

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Resolves the string resource through the builder's context when this is called.
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveText);
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveText,
                DialogInterface.OnClickListener listener) {
            this.positiveText = positiveText;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeText,
                DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeText);
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText,
                DialogInterface.OnClickListener listener) {
            this.negativeText = negativeText;
            negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(
                DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            this.keyListener = listener;
            return this;
        }


        /**
         * Each call builds a new dialog in the MsgDialog style from the fields as they stand at
         * that moment, so one builder can produce several dialogs.
         */
        public CheckDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CheckDialog dialog = new CheckDialog(context,
                    R.style.MsgDialog);
            View layout = inflater.inflate(R.layout.check_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            // A dialog without a message shows no message line.
            TextView messageView = (TextView) layout.findViewById(R.id.message);
            if (message != null) {
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
            // A button with no text is hidden and gets no click listener.
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setOnClickListener(new CheckDialogPositiveListener(this,
                                dialog));
            } else {
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setOnClickListener(new CheckDialogNegativeListener(this,
                                dialog));
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // The boxes are looked up here, before applyFlags, because applyFlags writes to them
            // through these fields.
            dialog.check1 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_1);
            dialog.check2 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_2);
            dialog.check3 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_3);
            dialog.check4 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_4);
            dialog.check5 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_5);
            dialog.check6 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_6);
            dialog.check7 = (CheckBox) layout.findViewById(R.id.msg_dialog_check_7);
            // Uses the mask from setFlags. If none was set, the mask is 0 and no box is ticked.
            applyFlags(dialog, flags);
            dialog.setContentView(layout);
            if (dismissListener != null)
                dialog.setOnDismissListener(dismissListener);
            dialog.setContentView(layout);
            if (keyListener != null)
                dialog.setOnKeyListener(keyListener);
            if (dismissListener != null)
                dialog.setOnDismissListener(dismissListener);
            return dialog;

        }

		/**
		 * This is the mask that create passes to applyFlags; it does not follow later changes to
		 * the boxes.
		 */
		public int getFlags() {
			return flags;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}
    }
}

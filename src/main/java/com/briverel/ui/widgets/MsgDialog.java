/*
 * Builds styled message dialogs. Builder collects a title, a message and two optional labelled
 * buttons with their listeners, and create() inflates the layout into a MsgDialog, filling or
 * hiding each part. The two static helpers chain the Builder with fixed button labels and show the
 * result at once. Listeners receive the dialog and the DialogInterface constant of the button
 * pressed.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briverel.R;

/**
 * Message dialog with a title, a text and up to two buttons, built through Builder.
 */
public class MsgDialog extends Dialog {

	public MsgDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * "确定"/"取消" confirm dialog. A null listener makes its button just dismiss the dialog.
	 */
	public static void showConfirmDialog(Context context, String title, String message,
			OnClickListener positive, OnClickListener negative) {
		new Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", positive).setNegativeButton("取消", negative)
				.create().show();
	}

	/**
	 * "呼叫"/"取消" dialog for offering a phone call instead of an online request.
	 */
	public static void showCallDialog(Context context, String title, String message,
			OnClickListener call, OnClickListener cancel) {
		new Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("呼叫", call).setNegativeButton("取消", cancel)
				.create().show();
	}

	/**
	 * Each field stays null until its setter runs. create() reads them at that moment, so later
	 * setter calls do not change a dialog already built.
	 */
	public static class Builder {
		private Context context;
		private String title, message, positiveText, negativeText;
		private OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * A button without text is hidden; a button whose listener is null dismisses the dialog.
		 * A set listener must dismiss the dialog itself.
		 */
		public MsgDialog create() {
			MsgDialog dialog = new MsgDialog(context, R.style.MsgDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.msg_dialog, null);
			// The layout spans the dialog's full width and only its content's height.
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			// A null title hides the title view, while the message is set without a check.
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.message)).setText(message);
			// Positive and negative buttons share one binding routine; only the label, listener
			// and constant differ.
			bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private static void bindButton(final MsgDialog dialog, Button button, String text,
				final OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The constant passed lets one listener object serve both buttons and tell
						// which was pressed.
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}

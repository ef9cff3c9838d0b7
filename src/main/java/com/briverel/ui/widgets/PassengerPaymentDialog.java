/*
 * Shows a payment dialog with a title, a scrollable message or a custom content view, a five-star
 * rating bar and up to two buttons. The static showPaymentDialog helpers configure a Builder, call
 * create() and show the result in one step. create() inflates the layout, wires the buttons and
 * stores the rating bar in a static field. Because that field is static, getRating() reads the bar
 * of the most recently created dialog. The handler lets delayed or cross-thread posts close the
 * dialog by sending MESSAGE_DISMISS.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.briverel.R;

public class PassengerPaymentDialog extends Dialog {

	/**
	 * Message code the handler acts on; any other code is consumed with no effect.
	 */
	public static int MESSAGE_DISMISS = 1;

	/**
	 * Shared by every instance and overwritten by each create() call.
	 */
	public static RatingBar ratingBar;

	Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	};

	/**
	 * Dismisses this dialog when it receives MESSAGE_DISMISS. Exceptions from dismissing are
	 * printed rather than thrown, and returning true marks every message as handled.
	 */
	public Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try {
				if (msg.what == MESSAGE_DISMISS) {
					PassengerPaymentDialog.this.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	});

	public PassengerPaymentDialog(Context context, int theme) {
		super(context, theme);
	}

	public PassengerPaymentDialog(Context context) {
		super(context);
	}

	/**
	 * Shows a two-button dialog with fixed positive and negative labels; each listener is called
	 * on its button's click and must dismiss the dialog itself.
	 */
	public static PassengerPaymentDialog showPaymentDialog(Context context,
			String title, String message,
			DialogInterface.OnClickListener positiveLis,
			DialogInterface.OnClickListener negativeLis) {
		Builder b = new Builder(context);
		b.setTitle(title).setMessage(message)
				.setPositiveButton("确定", positiveLis)
				.setNegativeButton("取消", negativeLis);
		PassengerPaymentDialog d = b.create();
		d.show();
		return d;
	}

	/**
	 * Shows a dialog with only the positive button, whose listener just dismisses it; the negative
	 * button is hidden because no negative text is set.
	 */
	public static PassengerPaymentDialog showPaymentDialog(Context context,
			String title, String message) {
		Builder b = new Builder(context);
		b.setTitle(title).setMessage(message)
				.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		PassengerPaymentDialog d = b.create();
		d.show();
		return d;
	}

	/**
	 * Reads the shared rating bar, so it returns a value from 0 to 5 taken from the dialog created
	 * last; create() must have run at least once.
	 */
	public static float getRating() {
		return ratingBar.getRating();
	}

	public static class Builder {
		private Context context;
		private String title, message;
		private String positiveText, negativeText;
		private View contentView;
		DialogInterface.OnClickListener positiveListener, negativeListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = (String) context.getText(message);
			return this;
		}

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
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveText,
				DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeText);
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeText,
				DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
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

		public PassengerPaymentDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService("layout_inflater");

			final PassengerPaymentDialog dialog = new PassengerPaymentDialog(
					context, R.style.MsgDialog);

			View layout = inflater.inflate(R.layout.passenger_payment_dialog,
					null);
			dialog.addContentView(
					layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			ratingBar = (RatingBar) layout
					.findViewById(R.id.passenger_payment_ratingbar);
			// Five stars with a maximum of five keeps the rating between 0 and 5.
			ratingBar.setNumStars(5);
			ratingBar.setMax(5);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// No text hides a button. With text but no listener, a click only dismisses; with a
			// listener, the click is passed on without dismissing.
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				((Button) layout.findViewById(R.id.positiveButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (positiveListener != null) {
									positiveListener.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								} else {
									dialog.dismiss();
								}
							}
						});
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				((Button) layout.findViewById(R.id.negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (negativeListener != null) {
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								} else {
									dialog.dismiss();
								}
							}
						});
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			// The scrolling movement method lets a long message scroll inside its area. A message
			// takes precedence: the custom content view replaces the content area's children only
			// when no message was set, and setting neither leaves the layout as inflated.
			TextView mesText = ((TextView) layout.findViewById(R.id.message));
			mesText.setMovementMethod(new ScrollingMovementMethod());
			if (message != null) {
				mesText.setText(message);
			} else if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content))
						.removeAllViews();
				((LinearLayout) layout.findViewById(R.id.content)).addView(
						contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			dialog.setContentView(layout);
			if (keyListener != null) {
				dialog.setOnKeyListener(keyListener);
			}
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}

			return dialog;
		}

	}
}

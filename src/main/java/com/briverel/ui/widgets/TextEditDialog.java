/*
 * Builds and shows a themed dialog holding a title, an edit field prefilled with the message text,
 * and up to two buttons. The nested Builder collects strings and listeners, and create inflates
 * the layout, wires each button and stores the edit field on the dialog. The static helpers build
 * a dialog through the Builder and show it at once. Read the entered text with getText once the
 * dialog exists.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briverel.R;

public class TextEditDialog extends Dialog {
	EditText editText;
	/**
	 * The first tap on the field selects all its text; later taps are left to the field.
	 */
	boolean selectOnFirstClick = true;

	public TextEditDialog(Context context) {
		super(context);
	}

	public TextEditDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Shows a confirm/cancel dialog in which the message becomes the edit field's starting text,
	 * fully selected.
	 */
	public static void showDialog(Context c, String title, String msg, 
			OnClickListener l1, OnClickListener l2){
		Builder b = new Builder(c);
		b.setTitle(title)
			.setMessage(msg)
			.setPositiveButton("确定", l1)
			.setNegativeButton("取消", l2);
		b.create().show();
	}
	
	public static void showInputDialog(Context c, String title, String msg,
			OnClickListener l1, OnClickListener l2, int inputType){
		Builder b = new Builder(c);
		b.setTitle(title)
			.setMessage(msg)
			.setPositiveButton("确定", l1)
			.setNegativeButton("取消", l2);
		TextEditDialog e = b.create();
		// The input type is set after create, because the edit field exists only once the Builder
		// has inflated the layout.
		e.editText.setInputType(inputType);
		e.show();
	}
	
	/**
	 * editText is assigned only in Builder.create, so a dialog made directly from a constructor
	 * has no field to read.
	 */
	public String getText(){
		return editText.getText().toString();
	}

	/**
	 * Setters only store values and return the builder for chaining; nothing is inflated until
	 * create.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText;
		private String negativeText;
		OnClickListener positiveListener;
		OnClickListener negativeListener;
		private View view;
		private OnDismissListener dismissListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Set the Dialog message from String
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 */
		public Builder setMessage(final int message) {
			// Resource text is looked up with the builder's context at the time of the call.
			this.message = (String) context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(final int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */
		public Builder setTitle(final String title) {
			this.title = title;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 */
		public Builder setPositiveButton(final int positiveButtonText,
				final OnClickListener listener) {
			this.positiveText = (String) context.getText(positiveButtonText);
			this.positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(final String positiveButtonText,
				final OnClickListener listener) {
			this.positiveText = positiveButtonText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 */
		public Builder setNegativeButton(final int negativeButtonText,
				final OnClickListener listener) {
			this.negativeText = (String) context.getText(negativeButtonText);
			this.negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(final String negativeButtonText,
				final OnClickListener listener) {
			this.negativeText = negativeButtonText;
			this.negativeListener = listener;
			return this;
		}
		
		public Builder setOnDismissListener(final OnDismissListener listener){
			this.dismissListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public TextEditDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final TextEditDialog dialog = new TextEditDialog(context,
					R.style.MsgDialog);
			View layout = inflater.inflate(R.layout.text_edit_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// set the dialog title
			((TextView) layout.findViewById(R.id.title)).setText(title);
			// set the confirm button
			if (positiveText != null) {
				((Button) layout.findViewById(R.id.positiveButton))
						.setText(positiveText);
				((Button) layout.findViewById(R.id.positiveButton))
						.setOnClickListener(new View.OnClickListener() {
							// A supplied listener receives the dialog and BUTTON_POSITIVE and must
							// dismiss the dialog itself; with no listener, the button just
							// dismisses.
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
				// if no confirm button just set the visibility to GONE
				layout.findViewById(R.id.positiveButton).setVisibility(
						View.GONE);
			}
			// set the cancel button
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				((Button) layout.findViewById(R.id.negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							// Follows the same rule as the positive button, reporting
							// BUTTON_NEGATIVE.
							public void onClick(View v) {
								if (negativeListener != null) {
									negativeListener
											.onClick(
													dialog,
													DialogInterface.BUTTON_NEGATIVE);
								} else {
									dialog.dismiss();
								}
							}
						});
			} else {
				// if no cancel button just set the visibility to GONE
				layout.findViewById(R.id.negativeButton).setVisibility(
						View.GONE);
			}
			//set editText
			dialog.editText = (EditText)layout.findViewById(R.id.text_edit_content);
			// set the content message
			if (message != null) {
				// The message seeds the field and is selected, so typing replaces it.
				dialog.editText.setText(message);
				dialog.editText.selectAll();
			}
			dialog.setContentView(layout);
			
			dialog.editText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap places the cursor, so select-all is applied again on the first tap
					// only; the flag then lets later taps move the cursor normally.
					if(dialog.selectOnFirstClick){
						dialog.editText.selectAll();
						dialog.selectOnFirstClick = false;
					}
				}
			});
			
			// The dismiss listener is attached only when one was given.
			if(dismissListener != null)
				dialog.setOnDismissListener(dismissListener);
			return dialog;
		}
	}
}

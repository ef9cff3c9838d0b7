/*
 * Builds a dialog for one of five order actions. Each action has its own inflated layout with a
 * title, a group of reason radio buttons that includes a free-text option, and optional positive
 * and negative buttons. The caller passes one of the TYPE_ constants to the Builder, sets text and
 * listeners on it, then calls create(), which inflates the matching layout and stores the
 * looked-up views in the dialog's public fields. Typing in the note field checks the custom-reason
 * button, so getReason() then returns the typed text instead of a preset label. getReason() only
 * works on a dialog returned by create(), because only create() fills the fields it reads.
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briverel.R;

public class OrderUpdateDialog extends Dialog {
	public Context context;
	public TextView titleView;
	public RadioGroup reasonGroup;
	public EditText markEdit;
	public RadioButton customReasonButton;
	public LinearLayout refuseApplyLayout;
	public LinearLayout applyRefundLayout;
	public LinearLayout refuseRefundLayout;
	public LinearLayout passengerCancelLayout;
	public LinearLayout carownerCancelLayout;
	/**
	 * Action codes passed to the Builder; create() compares its type against these to choose which
	 * layout to inflate.
	 */
	public static int TYPE_REFUSE_APPLY=1;
	public static int TYPE_APPLY_REFUND=2;
	public static int TYPE_REFUSE_REFUND=3;
	public static int TYPE_PASSENGER_CANCEL=4;
	public static int TYPE_CAROWNER_CANCEL=5;
	public OrderUpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	public OrderUpdateDialog(Context context) {
		super(context);
	}
	/**
	 * Returns the typed note when the custom-reason button is checked. Otherwise it returns the
	 * label of the checked preset button, looked up by its id in this dialog's view tree. It reads
	 * reasonGroup and markEdit, so it needs a dialog built by create().
	 */
	public String getReason(){
		String reason;
		if(reasonGroup.getCheckedRadioButtonId()==R.id.rb_reason_custom)
			reason=markEdit.getText().toString();
		else 
			reason=((RadioButton)findViewById(reasonGroup.getCheckedRadioButtonId())).getText().toString();
		return reason;
	}

	/**
	 * Collects the title, button texts and listeners for one dialog; the action type is fixed at
	 * construction and has no setter.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveText, negativeText;
		private View contentView;
		DialogInterface.OnClickListener positiveListener, negativeListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;
		private int type;

		/**
		 * type should be one of the five TYPE_ constants, since create() inflates a layout only
		 * for those values.
		 */
		public Builder(Context context,int type) {
			this.context = context;
			this.type=type;
		}

		
		public void setMessage(String message){
			this.message=message;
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

		public OrderUpdateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService("layout_inflater");

			final OrderUpdateDialog dialog = new OrderUpdateDialog(context,
					R.style.MsgDialog);

			View layout=null;
			// Each action code maps to its own layout resource; for example TYPE_REFUSE_REFUND (3)
			// inflates the refuse-refund layout.
			if(type==TYPE_REFUSE_APPLY)
				layout = inflater.inflate(R.layout.order_update_dialog_refuse_apply,null);
			else if(type==TYPE_APPLY_REFUND)
				layout = inflater.inflate(R.layout.order_update_dialog_apply_refund,null);
			else if(type==TYPE_REFUSE_REFUND)
				layout = inflater.inflate(R.layout.order_update_dialog_refuse_refund,null);
			else if(type==TYPE_PASSENGER_CANCEL)
				layout = inflater.inflate(R.layout.order_update_dialog_passenger_cancel,null);
			else if(type==TYPE_CAROWNER_CANCEL)
				layout = inflater.inflate(R.layout.order_update_dialog_carowner_cancel,null);
			dialog.addContentView(
					layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			dialog.titleView = (TextView) layout
					.findViewById(R.id.title);
			dialog.titleView.setText(title);

			
			// Each lookup runs against whichever layout was inflated, so a field whose id is
			// absent from that layout stays null.
			dialog.refuseApplyLayout=(LinearLayout) layout.findViewById(R.id.rg_refuse_apply);
			dialog.applyRefundLayout=(LinearLayout) layout.findViewById(R.id.rg_apply_refund);
			dialog.refuseRefundLayout=(LinearLayout) layout.findViewById(R.id.rg_refuse_refund);
			dialog.passengerCancelLayout=(LinearLayout) layout.findViewById(R.id.rg_passenger_cancel);
			dialog.carownerCancelLayout=(LinearLayout) layout.findViewById(R.id.rg_carowner_cancel);
			
			
			dialog.markEdit=(EditText) layout.findViewById(R.id.order_dialog_mark_edit);
			dialog.reasonGroup=(RadioGroup) layout.findViewById(R.id.rg_reason);
			dialog.customReasonButton=(RadioButton) layout.findViewById(R.id.rb_reason_custom);
			// Any edit to the note, including deleting text, checks the custom-reason button.
			// Because that button sits in the radio group, checking it unchecks the preset reason,
			// so getReason() returns the note.
			dialog.markEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
					dialog.customReasonButton.setChecked(true);
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {
				}
			});
			// A null button text hides the button. With a listener set, a click only calls it with
			// BUTTON_POSITIVE and leaves dismissing to the listener; with no listener, the click
			// just dismisses the dialog.
			if (positiveText != null) {
				Button btn = (Button) layout.findViewById(R.id.positiveButton);
				btn.setText(positiveText);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (positiveListener != null) {
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
						}else
						{
							dialog.dismiss();
						}
					}
				});
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
			// Same rule as the positive button: no text hides it, and a click calls the listener
			// with BUTTON_NEGATIVE or, lacking one, dismisses the dialog.
			if (negativeText != null) {
				((Button) layout.findViewById(R.id.negativeButton))
						.setText(negativeText);
				((Button) layout.findViewById(R.id.negativeButton))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (negativeListener != null){
									negativeListener.onClick(dialog,
											DialogInterface.BUTTON_NEGATIVE);
								}else
								{
									dialog.dismiss();
								}
							}
						});
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			if (dismissListener != null) {
				dialog.setOnDismissListener(dismissListener);
			}
			dialog.setContentView(layout);
			// Key and dismiss listeners are attached only when given, so otherwise the dialog
			// keeps its default behaviour.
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

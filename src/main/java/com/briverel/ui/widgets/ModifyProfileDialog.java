/*
 * A message-style dialog that also holds three text fields for changing the nickname or the
 * password. Builder inflates the layout, hands the fields to the dialog and wires optional
 * positive and negative buttons; showWithListeners and showConfirm build and show it in one call.
 * getChanges turns the fields into at most one requested change. The handler lets other code
 * dismiss the dialog by sending a message whose what equals dismissWhat.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.R;

import java.util.HashMap;
import java.util.Map;

public class ModifyProfileDialog extends Dialog {
	
	public ModifyProfileDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	public ModifyProfileDialog(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Used by getChanges to show its toasts.
	 */
	public Context context;
	public static int dismissWhat = 1;
	/**
	 * Assigned only by Builder.create; getChanges reads them, so it needs a dialog built that way.
	 */
	public EditText nicknameEdit, passwordEdit, passwordAgainEdit;
	
	
	Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			return false;
		}
	};
	
	/**
	 * Returns the dialog already shown, with fixed confirm and cancel labels on its two buttons.
	 */
	public static ModifyProfileDialog showWithListeners(Context context, String title,
			String message, android.content.DialogInterface.OnClickListener ok, android.content.DialogInterface.OnClickListener cancel) {
		
		ModifyProfileDialog.Builder builder = new ModifyProfileDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setPositiveButton("确定", ok).setNegativeButton("取消",cancel);
		ModifyProfileDialog alert = builder.create();
		alert.show();
		return alert;
	}
	
	public static ModifyProfileDialog showConfirm(Context context, String title, String msg) {
		ModifyProfileDialog.Builder builder = new ModifyProfileDialog.Builder(context);
		// Only a positive button is set, so the negative one is hidden and the positive one simply
		// dismisses.
		builder.setTitle(title).setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		ModifyProfileDialog alert = builder.create();
		alert.show();
		return alert;
	};
	
	/**
	 * Returns at most one change, and an empty map after any toast, so callers can test isEmpty
	 * before saving.
	 */
	public Map<String, Object> getChanges() {
		String nickname, password, rePassword;
		Map<String, Object> result = new HashMap<String, Object>();
		
		nickname=nicknameEdit.getText().toString();
		password=passwordEdit.getText().toString();
		rePassword=passwordAgainEdit.getText().toString();
		
		// A non-empty nickname wins and the password fields are ignored: nickname "Li" with
		// passwords "a" and "a" gives only {nickname=Li}.
		if (nickname.length() > 0) {
			result.put("nickname", nicknameEdit.getText().toString());
		} else if (password.length() > 0 && rePassword.length() > 0) {
			if (password.equals(rePassword)) {
				// The stored password comes from the repeat field, which equals the first field
				// here.
				result.put("password", passwordAgainEdit.getText().toString());
			} else {
				Toast.makeText(context, "请确认两次密码为一致", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, "请输入修改内容", Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}
	
	/**
	 * Built during field setup with no Looper argument, so it runs on the thread that constructed
	 * the dialog.
	 */
	public Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			try {
				if (msg.what == dismissWhat) {
					ModifyProfileDialog.this.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every message is reported handled; only dismissWhat causes any action.
			return true;
		}
	});

	public static class Builder {
		private Context context;
		private String positiveText, title;
		private String negativeText;
		private String message;
		private View contentView;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnDismissListener dismissListener;
		private DialogInterface.OnKeyListener keyListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setMessageRes(int resId) {
			message = (String)context.getText(resId);
			return this;
		}

		public Builder setTitleRes(int resId) {
			title = (String)context.getText(resId);
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCustomView(View v) {
			contentView = v;
			return this;
		}

		public Builder setPositiveButtonRes(int resId, OnClickListener listener) {
			positiveText = (String)context.getText(resId);
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButtonRes(int resId, OnClickListener listener) {
			negativeText = (String)context.getText(resId);
			negativeListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			this.dismissListener = listener;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			this.keyListener = listener;
			return this;
		}

		public ModifyProfileDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The theme is always MsgDialog, whatever the caller might want.
			final ModifyProfileDialog dialog = new ModifyProfileDialog(context, R.style.MsgDialog);

			View layout = inflater.inflate(R.layout.modify_profile_dialog, null);

			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView)layout.findViewById(R.id.title)).setText(title);
			
			// The fields are attached before the buttons are wired, so a listener can cast its
			// dialog argument and call getChanges.
			dialog.nicknameEdit = (EditText)layout.findViewById(R.id.edit_nickname);
			dialog.passwordEdit = (EditText)layout.findViewById(R.id.edit_psw);
			dialog.passwordAgainEdit = (EditText)layout.findViewById(R.id.edit_psw_again);
			
			if (positiveText != null) {
				((Button)layout.findViewById(R.id.positiveButton)).setText(positiveText);
				((Button)layout.findViewById(R.id.positiveButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (positiveListener != null) {
							// The listener receives the dialog and BUTTON_POSITIVE and must
							// dismiss it itself.
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
			}
			if (negativeText != null) {
				((Button)layout.findViewById(R.id.negativeButton)).setText(negativeText);
				((Button)layout.findViewById(R.id.negativeButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (negativeListener != null) {
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			} else {
				layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
			}

			TextView tv = ((TextView)layout.findViewById(R.id.message));
			// Lets a long message scroll inside the text view instead of growing the dialog.
			tv.setMovementMethod(new ScrollingMovementMethod());
			
			// A message takes precedence; the custom view replaces the content area only when no
			// message is set.
			if (message != null) {
				tv.setText(message);
			} else if (contentView != null) {
				((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
				((LinearLayout)layout.findViewById(R.id.content)).addView(contentView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			dialog.setContentView(layout);
			// Listeners are attached after the content is set; a missing one leaves the Dialog
			// default in place.
			if (keyListener != null)
				dialog.setOnKeyListener(keyListener);
			if (dismissListener != null)
				dialog.setOnDismissListener(dismissListener);
			
			return dialog;
		}

	}
}

/*
 * Shows a centered progress dialog with an animated round indicator and a message. create() builds
 * the dialog and stores it in a static field. The setters then act on that stored dialog rather
 * than on the object they are called through, so they always target the result of the most recent
 * create().
 */
package com.briverel.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.utils.CommonUtils;

public class ProgressDialogStyle extends Dialog {
	private static ProgressDialogStyle instance = null;
	private Context context = null;

	public ProgressDialogStyle(Context context, int theme) {
		super(context, theme);
	}

	public ProgressDialogStyle(Context context) {
		super(context);
		this.context = context;
	}

	public static ProgressDialogStyle create(Context context) {
		instance = new ProgressDialogStyle(context,
				R.style.ProgressDialogStyle);
		instance.setContentView(R.layout.progressdialog_style);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return instance;
	}

	/**
	 * Starts the indicator's frame animation when window focus changes, since a frame animation
	 * needs an attached window. It assumes the progress_round background is an AnimationDrawable.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (instance == null) {
			return;
		}
		ImageView imageView = (ImageView) instance
				.findViewById(R.id.progress_round);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	public ProgressDialogStyle setCaption(String flag) {

		return instance;
	}

	/**
	 * The text passes through CommonUtils.toHalfWidth before display; if the layout lacks the
	 * message view, no text is set.
	 */
	public ProgressDialogStyle setMessage(String strMessage) {

		String str = CommonUtils.toHalfWidth(strMessage);
		TextView tvMsg = (TextView) instance.findViewById(R.id.progress_msg);

		if (tvMsg != null) {
			tvMsg.setText(str);
		}

		return instance;
	}

	/**
	 * Does nothing if the layout lacks the background view; returns the stored dialog for
	 * chaining.
	 */
	public ProgressDialogStyle setRoundBackground(Drawable drawable) {
		LinearLayout linearLayout = (LinearLayout) instance
				.findViewById(R.id.progress_round_bg);
		if (linearLayout != null) {
			linearLayout.setBackgroundDrawable(drawable);
		}
		return instance;
	}

	public ProgressDialogStyle hideRoundBackground() {
		LinearLayout linearLayout = (LinearLayout) instance
				.findViewById(R.id.progress_round_bg);
		linearLayout.setVisibility(View.GONE);
		return instance;
	}
}

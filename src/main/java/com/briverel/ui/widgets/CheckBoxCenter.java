/*
 * A CheckBox that centres its drawable and its text together across the view's width, instead of
 * drawing the stock box at the left. The constructor reads the drawable from the CheckBoxCenter
 * styleable and hides the real button. onDraw paints the drawable at the start of the centred
 * group, and updatePadding moves the text to just right of it whenever layout or text changes.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

import com.briverel.R;

public class CheckBoxCenter extends CheckBox {
	Drawable drawable;
	
	public CheckBoxCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This setup is skipped in the layout editor, so previews show a plain CheckBox.
		if(!isInEditMode()) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxCenter, 0, 0);
			drawable = typedArray.getDrawable(1);
			typedArray.recycle();
			this.setButtonDrawable(android.R.color.transparent);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updatePadding();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updatePadding();
	}
	
	private void updatePadding() {
		if (drawable == null) {
			return;
		}
		int textWidth = (int) getPaint().measureText(getText().toString());
		int imageWidth = drawable.getIntrinsicWidth();
		// The group starts at half the free width, and the text begins 4 px past the image. For
		// example, with width 200, image 40 and text 60, the free width is 100, the image spans 50
		// to 90, and the left padding is 94.
		int spaceWidth = (getWidth() - imageWidth - textWidth) / 2 + imageWidth + 4;
		setPadding(spaceWidth, 0, 0, 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw Drawable Left of Text
		if (drawable != null) {
			drawable.setState(getDrawableState());
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			final int height = drawable.getIntrinsicHeight();
			// With top gravity, or any vertical gravity other than BOTTOM and CENTER_VERTICAL, the
			// drawable stays at y 0.
			int y = 0;
			switch (verticalGravity) {
				case Gravity.BOTTOM:
					y = getHeight() - height;
					break;
				case Gravity.CENTER_VERTICAL:
					y = (getHeight() - height) / 2;
					break;
			}
			int textWidth = (int) getLayout().getPaint().measureText(getText().toString());
			int imageWidth = drawable.getIntrinsicWidth();
			int spaceWidth = (getWidth() - imageWidth - textWidth) / 2;
			drawable.setBounds(spaceWidth, y, spaceWidth + imageWidth, y + height);
			drawable.draw(canvas);
		}
	}
}

/*
 * Makes a radio button that draws its own drawable, read from styled attributes, in place of the
 * native button. updatePadding() shifts the text right and onDraw() places the drawable to its
 * left using the same centering arithmetic, so the two must change together. Padding is recomputed
 * on every layout and text change because both the width and the text length feed the result.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.briverel.R;

/**
 * RadioButtonCenter draws its button drawable next to the text and centers
 * the drawable and the text together horizontally.
 */
public class RadioButtonCenter extends RadioButton {

	Drawable buttonDrawable;
	int drawablePadding = 4;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor the attributes are not read and the default button stays. Otherwise
		// the native button is made transparent so that only buttonDrawable is drawn.
		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CheckBoxCenter, 0, 0);
			buttonDrawable = a.getDrawable(1);
			a.recycle();
			setButtonDrawable(android.R.color.transparent);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updatePadding();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updatePadding();
	}

	/**
	 * Left padding is half the spare width plus the drawable width and the gap: width 200,
	 * drawable 20 and text 60 give (200-20-60)/2 + 20 + 4 = 84. Exceptions, such as a null layout
	 * before the first layout pass, are printed and leave the padding unchanged.
	 */
	private void updatePadding() {
		try {
			if (buttonDrawable != null) {
				// calculate the space
				Layout l = getLayout();
				Paint p = l.getPaint();
				int textSize = (int) p.measureText(getText().toString());
				int drawableSize = buttonDrawable.getIntrinsicWidth();
				int paddingLeft = (getWidth() - drawableSize - textSize) / 2
						+ drawableSize + (drawablePadding);
				// set padding, but this needs a relayout, so multiply layouts
				setPadding(paddingLeft, getPaddingTop(), 0, getPaddingBottom());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDrawablePadding(int padding) {
		drawablePadding = padding;
		updatePadding();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			final int verticalGravity = getGravity()
					& Gravity.VERTICAL_GRAVITY_MASK;
			int height = buttonDrawable.getIntrinsicHeight();
			int y = 0;
			// Any other vertical gravity leaves y at 0; for example, a height of 48 with a
			// 20-pixel drawable under CENTER_VERTICAL gives y = 14.
			switch (verticalGravity) {
			case Gravity.BOTTOM:
				y = getHeight() - height;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (getHeight() - height) / 2;
				break;
			}
			// calculate the space
			Layout l = getLayout();
			Paint p = l.getPaint();
			int textSize = (int) p.measureText(getText().toString());
			int drawableSize = buttonDrawable.getIntrinsicWidth();
			// get total size, minus the size we will use, and divide by two to
			// center. Then reduce padding
			int x = (getWidth() - drawableSize - textSize) / 2 - drawablePadding;
			buttonDrawable.setBounds(x, y, x + drawableSize, y + height);
			buttonDrawable.draw(canvas);
		}
	}
}

/*
 * Shows a credit value as up to five icons, whose count and image depend on which of four ranges
 * the value falls in. Each setCredit stores the value and redraws: all five icons are hidden, then
 * the first N are shown with the range's drawable. initViews must run before setCredit, and both
 * constructors call it.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briverel.R;

public class CreditBar extends LinearLayout {
	
	private Context context;
	
	private ImageView item1,item2,item3,item4,item5;
	private ImageView items[];
	private double credit;

	public CreditBar(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public CreditBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_credit_bar, this);
		
		item1 = (ImageView) findViewById(R.id.item_1);
		item2 = (ImageView) findViewById(R.id.item_2);
		item3 = (ImageView) findViewById(R.id.item_3);
		item4 = (ImageView) findViewById(R.id.item_4);
		item5 = (ImageView) findViewById(R.id.item_5);
		
		// Holds the icons in display order so showItem can address them by index 0 to 4.
		items = new ImageView[]{item1,item2,item3,item4,item5};

	}

	public double getCredit() {
		return credit;
	}

	public void setCredit(double credit) {
		this.credit = credit;
		updateItems();
	}
	
	private void updateItems() {
		// Hiding everything first keeps icons left over from a higher earlier value from staying
		// visible.
		hideItems();
		// The ranges are: up to 251 uses credit_item_1, up to 10000 uses credit_item_2, up to
		// 500000 uses credit_item_3, and anything above uses credit_item_4. Within a range, each
		// threshold passed adds one icon. For example, 600 falls in the second range and passes
		// 250 and 500 but not 1000, so two credit_item_2 icons show.
		if (credit <= 251) {
			// Below -100, no icon shows at all.
			if (credit >= -100) {
				showItem(0, R.drawable.credit_item_1);
			}
			if (credit > 10) {
				showItem(1, R.drawable.credit_item_1);
			}
			if (credit > 40) {
				showItem(2, R.drawable.credit_item_1);
			}
			if (credit > 90) {
				showItem(3, R.drawable.credit_item_1);
			}
			if (credit > 150) {
				showItem(4, R.drawable.credit_item_1);
			}
		} else if (credit <= 10000) {
			// Every value in (251, 10000] exceeds 250, so this range shows at least one icon; the
			// same holds for the first checks of the two higher ranges.
			if (credit > 250) {
				showItem(0, R.drawable.credit_item_2);
			}
			if (credit > 500) {
				showItem(1, R.drawable.credit_item_2);
			}
			if (credit > 1000) {
				showItem(2, R.drawable.credit_item_2);
			}
			if (credit > 2000) {
				showItem(3, R.drawable.credit_item_2);
			}
			if (credit > 5000) {
				showItem(4, R.drawable.credit_item_2);
			}
		} else if (credit <= 500000) {
			if (credit > 10000) {
				showItem(0, R.drawable.credit_item_3);
			}
			if (credit > 20000) {
				showItem(1, R.drawable.credit_item_3);
			}
			if (credit > 50000) {
				showItem(2, R.drawable.credit_item_3);
			}
			if (credit > 100000) {
				showItem(3, R.drawable.credit_item_3);
			}
			if (credit > 200000) {
				showItem(4, R.drawable.credit_item_3);
			}
		} else {
			if (credit > 500000) {
				showItem(0, R.drawable.credit_item_4);
			}
			if (credit > 1000000) {
				showItem(1, R.drawable.credit_item_4);
			}
			if (credit > 2000000) {
				showItem(2, R.drawable.credit_item_4);
			}
			if (credit > 5000000) {
				showItem(3, R.drawable.credit_item_4);
			}
			if (credit > 10000000) {
				showItem(4, R.drawable.credit_item_4);
			}
		}
	}
	
	private void showItem(int index, int dres) {
		items[index].setVisibility(View.VISIBLE);
		items[index].setImageResource(dres);
	}
	private void hideItems() {
		item1.setVisibility(View.GONE);
		item2.setVisibility(View.GONE);
		item3.setVisibility(View.GONE);
		item4.setVisibility(View.GONE);
		item5.setVisibility(View.GONE);
	}
}

/*
 * A bar of three counters (good, normal and bad) inflated from widget_evaluate_bar. Each count
 * setter writes the number into its TextView and keeps it in a field for the getter, while score
 * is only stored and returned, never shown. initViews runs in both constructors and must come
 * before any setter, because it assigns the text views.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.R;

public class EvaluateBar extends LinearLayout {

	private Context context;
    private double score;
    private TextView goodCountView,normalCountView, badCountView;

    public int getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(int goodCount) {
        // Concatenating with an empty string turns the int into its decimal text; passing a bare
        // int to setText would be read as a resource id.
        this.goodCountView.setText(goodCount+"");
        this.goodCount = goodCount;
    }

    public int getBadCount() {
        return badCount;
    }

    public void setBadCount(int badCount) {
        this.badCountView.setText(badCount+"");
        this.badCount = badCount;
    }

    public int getNormalCount() {
        return normalCount;
    }

    public void setNormalCount(int normalCount) {
        this.normalCountView.setText(normalCount+"");
        this.normalCount = normalCount;
    }

    private int goodCount;
    private int badCount;
    private int normalCount;

	public EvaluateBar(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public EvaluateBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_evaluate_bar, this);
		goodCountView = (TextView)findViewById(R.id.txt_good_count);
        badCountView = (TextView)findViewById(R.id.txt_bad_count);
        normalCountView = (TextView)findViewById(R.id.txt_normal_count);
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

}

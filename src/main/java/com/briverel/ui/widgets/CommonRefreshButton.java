/*
 * Places a refresh icon in the bottom-right corner of a given RelativeLayout and runs its frame
 * animation on demand. The constructor inflates tab_refresh_button and adds that inflated view,
 * not this ImageButton, to the layout. startAnimation finds the icon and starts the
 * AnimationDrawable set as its background, and stopAnimation halts it.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briverel.R;

public class CommonRefreshButton extends ImageButton {

    AnimationDrawable animation;
    ImageView refreshIcon;
    private View layoutView;

    public CommonRefreshButton(Context context, RelativeLayout layout) {
		super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutView = inflater.inflate(R.layout.tab_refresh_button, null);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Sets the icon 10 px from the right edge and 20 px from the bottom, since setMargins
        // takes pixels.
        lp.setMargins(0, 0, 10, 20);
        layoutView.setLayoutParams(lp);
        layout.addView(layoutView);
    }
	
	private Context context;
	
	public void startAnimation() {
        refreshIcon = (ImageView) layoutView
                .findViewById(R.id.tab_refresh_button);
        animation = (AnimationDrawable) refreshIcon.getBackground();
		if (animation != null)
			animation.start();
	}
	
	/**
	 * Needs startAnimation to have run first, because only that method assigns animation.
	 * Selecting frame 0 returns the icon to its first frame.
	 */
	public void stopAnimation() {
		animation.stop();
		animation.selectDrawable(0);
	}

}

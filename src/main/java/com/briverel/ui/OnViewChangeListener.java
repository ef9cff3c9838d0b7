/*
 * Callback receiving the index of the page a scroll layout switched to.
 */
package com.briverel.ui;

public interface OnViewChangeListener {

	public void onViewChange(int view);

}

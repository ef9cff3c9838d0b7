// Stand-in for the Baidu map SDK's PopupClickListener, written for this project.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}

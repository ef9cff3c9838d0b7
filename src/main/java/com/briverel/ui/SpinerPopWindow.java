/*
 * Shows a list of strings in a focusable popup and reports the tapped row's index to a registered
 * listener. The constructor inflates the layout and attaches a NormalSpinerAdapter to the list,
 * with the window itself as the row-click handler. setData feeds items and the current position to
 * that adapter. onItemClick closes the popup before it calls the listener.
 */
package com.briverel.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.briverel.R;
import com.briverel.ui.adapter.AbstractSpinerAdapter.IOnItemSelectListener;
import com.briverel.ui.adapter.NormalSpinerAdapter;

import java.util.List;

public class SpinerPopWindow extends PopupWindow implements OnItemClickListener {
	private Context context;
	private IOnItemSelectListener onItemSelectListener;
	private NormalSpinerAdapter adapter;
	public ListView listView;

	public SpinerPopWindow(Context context) {
        super(context);
		this.context = context;
		initView();
	}

	public void setOnItemSelectListener(IOnItemSelectListener l) {
		onItemSelectListener = l;
	}

	private void initView() {

		View windowView = LayoutInflater.from(context).inflate(
                R.layout.spiner_window_layout, null);
		this.setContentView(windowView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		// 设置弹出窗体可点击
		this.setFocusable(true);
		// A color value of 0 is fully transparent, so only the inflated layout is visible.
		this.setBackgroundDrawable(new ColorDrawable(0));
		listView = (ListView) windowView.findViewById(R.id.listview);
		adapter = new NormalSpinerAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void setData(List<String> data, int currentPos) {
		// A null list or a position of -1 is ignored, which leaves the adapter's earlier items in
		// place.
		if (data != null && currentPos != -1) {
			adapter.setItems(data, currentPos);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
		// The popup closes on every row tap, even when no listener has been set.
		this.dismiss();
        if (onItemSelectListener != null)
            onItemSelectListener.onItemSelected(position);
	}

}

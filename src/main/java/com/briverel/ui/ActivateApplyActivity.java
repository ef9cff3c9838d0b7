/*
 * Screen that inflates the signer layout and takes the plain ListView out of its pull-to-refresh
 * wrapper. onCreate runs initSignerList, initData and initListeners in that order, and the last
 * two have empty bodies.
 */
package com.briverel.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import com.briverel.R;

public class ActivateApplyActivity extends BaseActivity{

	public ListView signerList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_carowner_signer_activity);
		initSignerList();
		initData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();    
	}
	
	public void initSignerList()
	{
		signerList = ((PullToRefreshListView) findViewById(R.id.line_signer_listview)).getRefreshableView();
	}
	
	public void initData()
	{
		
	}
	
	public void initListeners()
	{
		
	}

}

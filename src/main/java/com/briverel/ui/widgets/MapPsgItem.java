/*
 * A row view for one person on a map screen, built from a map of fields. It inflates its layout,
 * shows a nickname and a short state label, and places a call through a proxy when its button is
 * tapped. Entries with an isCar key are labeled as the car owner, with the nickname looked up from
 * the username; others take nickname and a numeric state straight from the map.
 */
package com.briverel.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.model.State;
import com.briverel.model.UserInfo;
import com.briverel.utils.CommonUtils;

import java.util.Map;

public class MapPsgItem extends LinearLayout {

	Context context;
	Map<String, Object> data;
	private ImageButton callButton;
	private TextView nicknameView;
	private TextView stateView;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public MapPsgItem(Context context, Map<String, Object> data) {
		super(context);
		this.context = context;
		// Data must be set before initView, which reads it to fill the labels.
		setData(data);
		initView();
	}

	public MapPsgItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The XML constructor leaves data null, so the labels keep their inflated text.
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_map_psg_item, this);
		callButton = (ImageButton) findViewById(R.id.btn_call);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		stateView = (TextView) findViewById(R.id.tv_state);

		callButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);
				// Username is read at tap time, so a later setData changes who is called but not
				// the labels; context must be an Activity.
				CommonUtils.callViaProxy((Activity) context, data.get("username").toString(),progressDialog);

			}
		});
		// The call listener is attached before this check, so it exists even without data.
		if (data == null) {
			return;
		}
		if(data.containsKey("isCar"))
		{
			UserInfo.setUserNickname(data.get("username").toString(), nicknameView, null);

			stateView.setText("车主");
		}
		else
		{
			nicknameView.setText(data.get("nickname").toString());
			// State is parsed from its string form, so a non-numeric value throws; the label also
			// depends on the current user's role.
			stateView.setText(State.getStateShort(Integer.parseInt(data.get("state").toString()), App.getUser().getRole()));
		}




	}

}

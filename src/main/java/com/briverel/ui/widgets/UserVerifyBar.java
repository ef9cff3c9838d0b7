/*
 * Inflates a layout holding four verification icons into this bar and keeps references to them;
 * each setter stores a status and shows the red icon when it equals 2 and the grey one otherwise.
 * Setters must run after construction, because both constructors look the icons up first, and
 * every status reads 0 until set.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briverel.R;

public class UserVerifyBar extends LinearLayout {

	private Context context;
	private ImageView phoneVerifyIcon;
	private ImageView identityVerifyIcon;
	private ImageView carVerifyIcon;
	private ImageView driverVerifyIcon;

	private int phoneStatus;
	private int identityStatus;
	private int carStatus;
	private int driverStatus;

	public UserVerifyBar(Context context) {
		super(context);
		this.context = context;

		initViews();
	}

	public UserVerifyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
	}

	/**
	 * Inflating with this bar as root attaches the layout's views directly to it, which is why
	 * findViewById on the bar then finds the icons.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_user_verify_bar, this);

		phoneVerifyIcon = (ImageView) findViewById(  R.id.phone_verify);
		identityVerifyIcon = (ImageView) findViewById(R.id.identity_verify);
		carVerifyIcon = (ImageView) findViewById( R.id.car_verify);
		driverVerifyIcon = (ImageView) findViewById(R.id.driver_verify);
		
	}

	public int getPhoneStatus() {
		return phoneStatus;
	}

	public void setPhoneStatus(int s) {
		phoneStatus = s;
		if(phoneStatus == 2){
			phoneVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon_red));
		}else{
			phoneVerifyIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon_grey));
		}
	}

	public int getIdentityStatus() {
		return identityStatus;
	}

	public void setIdentityStatus(int s) {
		identityStatus = s;
		if(identityStatus == 2){
			identityVerifyIcon.setImageResource(R.drawable.identity_icon_red);
		}else{
			identityVerifyIcon.setImageResource(R.drawable.identity_icon_grey);
		}
	}

	public int getCarStatus() {
		return carStatus;
	}

	/**
	 * The car icon turns red only when both this carStatus and the passed driverStatus are 2; the
	 * driverStatus argument is compared but not stored, so getDriverStatus still returns what
	 * setDriverStatus set.
	 */
	public void setCarStatus(int carStatus, int driverStatus) {
		this.carStatus = carStatus;
		if(this.carStatus == 2 && driverStatus == 2){
			carVerifyIcon.setImageResource(R.drawable.car_verify_icon_red);
		}else{
			carVerifyIcon.setImageResource(R.drawable.car_verify_icon_grey);
		}
	}

	public int getDriverStatus() {
		return driverStatus;
	}

	public void setDriverStatus(int s) {
		driverStatus = s;
		if(driverStatus == 2){
			driverVerifyIcon.setImageResource(R.drawable.driver_licence_icon_red);
		}else{
			driverVerifyIcon.setImageResource(R.drawable.driver_licence_icon_grey);
		}
	}

}

/*
 * Holds a beneficiary's name, ID card number, phone, email and username. It can travel as a
 * Serializable from the server or as a Parcelable in Intents between screens.
 */
package com.briverel.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 保险受益人。服务器传来（Serializable），也经 Intent 在页面间传递（Parcelable）
 */
public class InsurancePeople implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String iDCardNo;
	private String phone;
	private String email;
	private String username;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getiDCardNo() {
		return iDCardNo;
	}

	public void setiDCardNo(String iDCardNo) {
		this.iDCardNo = iDCardNo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public int describeContents() {
		// Returns 0 because only Strings are written, and no file descriptors are involved.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(iDCardNo);
		parcel.writeString(phone);
		parcel.writeString(email);
		parcel.writeString(username);
	}

	/**
	 * Android looks up Parcelable creators through a public static field named CREATOR, so the
	 * name and modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<InsurancePeople> CREATOR = new Parcelable.Creator<InsurancePeople>() {
		@Override
		public InsurancePeople createFromParcel(Parcel parcel) {
			InsurancePeople people = new InsurancePeople();
			// Reads go in exactly the order writeToParcel writes: name, ID card number, phone,
			// email, username.
			people.setName(parcel.readString());
			people.setiDCardNo(parcel.readString());
			people.setPhone(parcel.readString());
			people.setEmail(parcel.readString());
			people.setUsername(parcel.readString());
			return people;
		}

		@Override
		public InsurancePeople[] newArray(int size) {
			// Returns an empty typed array of the requested size, for the Parcel to fill.
			return new InsurancePeople[size];
		}
	};
}

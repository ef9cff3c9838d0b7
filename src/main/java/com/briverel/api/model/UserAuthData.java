/*
 * A Serializable record of the verification material a user submits. For an identity card, a
 * driving licence and a car plate it holds front and back picture references, a code string and a
 * reply string. The six static int codes label upload picture types: the tens digit selects the
 * document and the units digit selects front (0) or back (1). Those codes are not final, so they
 * are read at runtime rather than inlined and cannot serve as switch case labels.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 用户所提交的认证数据
 *
 */
public class UserAuthData implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 上传照片类型 身份证照片正面
	 */
	public static int ID_CARD_PICA = 10;
	/**
	 * 上传照片类型 身份证照片反面
	 */
	public static int ID_CARD_PICB = 11;
	/**
	 * 上传照片类型 驾驶证照片正面
	 */
	public static int DRIVING_PICA = 20;
	/**
	 * 上传照片类型 驾驶证照片反面
	 */
	public static int DRIVING_PICB = 21;
	/**
	 * 上传照片类型 车牌照片正面
	 */
	public static int CARPLATE_PICA = 30;
	/**
	 * 上传照片类型 车牌照片反面
	 */
	public static int CARPLATE_PICB = 31;
	/**
	 * Picture fields hold strings, not image bytes. Each document has an A picture and a B
	 * picture, matching the PICA and PICB codes.
	 */
	private int id;
	private String username;
	private String idCardPicA;
	private String idCardPicB;
	/**
	 * Kept as a String, so any leading zeros are preserved exactly.
	 */
	private String idCardCode;
	private String drivingPicA;
	private String drivingPicB;
	private String drivingCode;
	private String carPlatePicA;
	private String carPlatePicB;
	private String carPlateCode;
	/**
	 * One reply per document type, set separately from the submitted pictures and codes; all three
	 * start null.
	 */
	private String idCardReply;
	private String drivingReply;
	private String carPlateReply;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIdCardPicA() {
		return idCardPicA;
	}

	public void setIdCardPicA(String idCardPicA) {
		this.idCardPicA = idCardPicA;
	}

	public String getIdCardPicB() {
		return idCardPicB;
	}

	public void setIdCardPicB(String idCardPicB) {
		this.idCardPicB = idCardPicB;
	}

	public String getIdCardCode() {
		return idCardCode;
	}

	public void setIdCardCode(String idCardCode) {
		this.idCardCode = idCardCode;
	}

	public String getDrivingPicA() {
		return drivingPicA;
	}

	public void setDrivingPicA(String drivingPicA) {
		this.drivingPicA = drivingPicA;
	}

	public String getDrivingPicB() {
		return drivingPicB;
	}

	public void setDrivingPicB(String drivingPicB) {
		this.drivingPicB = drivingPicB;
	}

	public String getDrivingCode() {
		return drivingCode;
	}

	public void setDrivingCode(String drivingCode) {
		this.drivingCode = drivingCode;
	}

	public String getCarPlatePicA() {
		return carPlatePicA;
	}

	public void setCarPlatePicA(String carPlatePicA) {
		this.carPlatePicA = carPlatePicA;
	}

	public String getCarPlatePicB() {
		return carPlatePicB;
	}

	public void setCarPlatePicB(String carPlatePicB) {
		this.carPlatePicB = carPlatePicB;
	}

	public String getCarPlateCode() {
		return carPlateCode;
	}

	public void setCarPlateCode(String carPlateCode) {
		this.carPlateCode = carPlateCode;
	}

	public String getIdCardReply() {
		return idCardReply;
	}

	public void setIdCardReply(String idCardReply) {
		this.idCardReply = idCardReply;
	}

	public String getDrivingReply() {
		return drivingReply;
	}

	public void setDrivingReply(String drivingReply) {
		this.drivingReply = drivingReply;
	}

	public String getCarPlateReply() {
		return carPlateReply;
	}

	public void setCarPlateReply(String carPlateReply) {
		this.carPlateReply = carPlateReply;
	}

}

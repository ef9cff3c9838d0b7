/*
 * Remote interface for user account data. It covers car photos and head images uploaded as raw
 * bytes, authentication and insurance state, Alipay details and withdrawals, and profile and
 * detail records for users and car owners. It also covers sharing, SMS invitations, nearby users
 * and businesses, feedback, notifications, sign-in and consumption history. Every method returns
 * RequestResult, and most are keyed by the user's phone or user name.
 */
package com.briverel.hessian;

import com.briverel.api.model.CarOwner;
import com.briverel.api.model.CarownerInfoDetail;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SMSInvite;
import com.briverel.api.model.SNSShare;
import com.briverel.api.model.UserInfoDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IUserAPI {
	public RequestResult getCarPhoto(String phone);

	/**
	 * The image travels as a raw byte array inside the call, together with an int index.
	 */
	public RequestResult uploadCarPic(String phone, byte[] bytes, int index);

	public RequestResult uploadPhoto(String phone, byte[] bytes, int index);

	public RequestResult delInsured(String phone);

	public RequestResult getInsured(String phone);

	public RequestResult getUserAuthState(String phone);

	public RequestResult getUserAuthData(String phone);

	public RequestResult aliPay(String phone, String alipayCount,
			String alipayName);

	public RequestResult getModule(String phone);

	/**
	 * Module changes send lists of Integer ids, so several modules can be added or removed in one
	 * call.
	 */
	public RequestResult addModule(String phone, List<Integer> ids);

	public RequestResult delModule(String phone, List<Integer> id);

	public RequestResult getWithdrawalDetail(String phone);

	public RequestResult getUserTask(String phone, int type, int page);

	/**
	 * The detail object is sent whole with the phone; getUserInfoDetail is the matching read.
	 */
	public RequestResult updateUserInfoDetail(String phone,
			UserInfoDetail userInfoDetail);

	public RequestResult getUserInfoDetail(String phone);

	public RequestResult updateCarownerInfoDetail(String phone,
			CarownerInfoDetail carownerInfoDetail);

	public RequestResult getCarownerInfoDetail(String phone);

	/**
	 * The amount is passed as a String, alongside a separate int fen.
	 */
	public RequestResult doubleCallback(String orderId, String phone, String amt,
			int fen);

	public RequestResult getUserProfile(String userName);

	/**
	 * Takes a concrete HashMap, not Map, so callers must pass a HashMap instance.
	 */
	public RequestResult upLoadUserProfile(String userName,
			HashMap<String, Object> userProfileDetail);

	public RequestResult uploadHead(String name, byte[] datas);

	public RequestResult addSnsShare(SNSShare share);

	public RequestResult updSnsShareState(SNSShare share);

	public RequestResult addSMSInvite(String phone, SMSInvite smsInvite);

	public RequestResult getOnceFriend(String userName);

	public RequestResult getUserInfoAll(String phone);

	public RequestResult modifyPassword(String phone, String oldUserPwd,
			String newUserPwd);

	public RequestResult phoneAuth(String phone, String student, String name);

	public RequestResult updCarowner(CarOwner carOwner);

	public RequestResult getCarowner(String phone);

	public RequestResult getUserPoint(String phone);
	
	/**
	 * The record, the search criteria and the later location arguments are untyped maps, so their
	 * keys are not checked at compile time.
	 */
	public RequestResult addClickRecord(Map<String,Object> recordInfo);
	
	public RequestResult searchUser(Map<String, Object> searchUser);

	public RequestResult getAllBusinessLoc(String userName);
	
	/**
	 * The location map is sent with the user name; getNearUser takes the same pair.
	 */
	public RequestResult getNearBusinessLoc(String userName,Map<String,Object> location);

	public RequestResult getNearUser(String userName,Map<String,Object> location);
	
	
	/**
	 * Unlike most methods here, this one is keyed by an order id and not by a user.
	 */
	public RequestResult inviteCallback(String orderId);

	public RequestResult getDrivers(String userName);
	
	public RequestResult userFeedbacks(String userName,String feedback,String contact);
	
	public RequestResult getMyFeedbacks(String userName);
	
	/**
	 * Sends a list of phone numbers for one order in a single call.
	 */
	public RequestResult addInviteNotify(String userName,String orderId,List<String> phones);
	
	public RequestResult getNotify(String adminName,long lastTime);
	
	public RequestResult isSigIn(String name);
	
	public RequestResult signIn(String name);
	
	/**
	 * state is a boxed Integer, so null can be sent; start and end are plain strings.
	 */
	public RequestResult getConsumeDetail(String userName,String start,String end,Integer state);
	
	/**
	 * Takes no arguments at all.
	 */
	public RequestResult getCallServer();
	
	public RequestResult getUserStatistic(String orderId);
	
	public RequestResult callContactStaff(String username,String phone);
	
	/**
	 * The fields to change are given as a map, so one call can update any subset of them.
	 */
	public RequestResult updUser(String username,Map<String,Object> updContext);
}

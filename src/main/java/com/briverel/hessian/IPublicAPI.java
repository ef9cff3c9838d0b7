/*
 * Remote interface for account entry points: checking a phone, logging in and registering with an
 * IMSI, SMS verification codes, password reset, version lookup, head images, client error reports
 * and points. Several calls take a ClientInfo, such as the one HessianUtils.getClientInfo builds.
 */
package com.briverel.hessian;

import com.briverel.api.model.ClientInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;

/**
 * 公共模块接口
 * 
 */
public interface IPublicAPI {

	/**
	 * 查询是否注册
	 * 
	 * @param phone
	 * @return
	 */
	public RequestResult getUserPhone(String phone);

	/**
	 * Login sends the phone, the password and the device IMSI together with the client info.
	 */
	public RequestResult loginImsi(String phone, String userPwd, String imsi,
			ClientInfo clientInfo);

	public RequestResult checkImsi(String phone, ClientInfo clientInfo);

	public RequestResult getVerifyCode(String phone);

	public RequestResult verifyCodeAuth(String phone, String VerifyCode);

	public RequestResult resetPassword(String phone, String userPwd);

	/**
	 * There are three registration paths: this one with a phone number, regUserImsi without one,
	 * and regUserSex with a User object and an ObjectId.
	 */
	public RequestResult regUser(String phone, String username,
			String userPwd, String Role, String imsi, ClientInfo clientInfo);

	public RequestResult getVersion(String criteria_name, String criteria_id);

	public RequestResult getCarLine(String imsi);

	public RequestResult getHead(String username);

	/**
	 * The device version and name go as separate strings along with an int status.
	 */
	public RequestResult addClientError(String userName, String dvcVersion,
			String dvcName, int status);

	public RequestResult regUserImsi(String username, String userPwd,
			String RoleStr, String imsi, ClientInfo clientInfo);
	
	public RequestResult regUserSex(User user,
			String ObjectId, ClientInfo clientInfo);
	
	public RequestResult addPoint(String name);
	
	
	/**
	 * Asks about automatic registration using only the client info and the IMSI, with no phone or
	 * password.
	 */
	public RequestResult getAutoRegResult(ClientInfo clientInfo, String imsi);

	public RequestResult getRegPhone();
}

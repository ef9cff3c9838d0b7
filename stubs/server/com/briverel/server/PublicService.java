// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.ClientInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.api.model.Version;
import com.briverel.utils.DES;

/**
 * Stand-in for the backend's public module (IPublicAPI, path "public"), written for this project:
 * device check, login, SMS codes, registration and the one-tap registration by SMS.
 */
public class PublicService {
	/** points for addPoint (the one-tap registration bonus) */
	static final int POINT_STEP = 10;

	final Store store;
	/** how long getAutoRegResult waits for the device's SMS (the client waits 50 s) */
	public long autoRegWaitMillis = 40 * 1000;
	/** the newest client build that getVersion reports (this build is 37); tests may change it */
	public final Version latestVersion = new Version();
	public String apkUrl = "http://127.0.0.1/apk";

	PublicService(Store store) {
		this.store = store;
		latestVersion.setCode(37);
		latestVersion.setName("3.7");
		latestVersion.setInfo("");
	}

	/** "phone" is the one-tap registration number (the app hands it to SignActivity as reg_phone) */
	public RequestResult checkImsi(String imsi, ClientInfo clientInfo) {
		Store.Account a = store.findByImsi(imsi);
		RequestResult r = a == null ? error(4102, "设备未绑定账号") : ok("设备已绑定");
		r.put("phone", Store.SERVER_PHONE);
		if (a == null)
			return r;
		r.put("username", a.username);
		r.put("password", a.password);
		return r;
	}

	/** phone and password arrive DES-encrypted; the phone may also be the username. Binds the device. */
	public RequestResult loginImsi(String phone, String userPwd, String imsi, ClientInfo clientInfo) {
		Store.Account a = store.find(DES.decrypt(phone));
		if (a == null || !a.password.equals(DES.decrypt(userPwd)))
			return error(4101, "用户名或密码错误");
		if (imsi != null)
			store.bindDevice(a.username, imsi);
		store.loggedIn.add(a.username);
		RequestResult r = ok("登录成功");
		r.getMap().put("user", toUser(a));
		return r;
	}

	public RequestResult addClientError(String userName, String dvcVersion, String dvcName, int status) {
		synchronized (store) {
			store.clientErrors.add(new String[] { userName, dvcVersion, dvcName, String.valueOf(status) });
		}
		return ok("已记录");
	}

	/** ok when the phone is registered */
	public RequestResult getUserPhone(String phone) {
		return store.find(phone) != null ? ok("号码已经被注册") : error(4103, "号码未注册");
	}

	public RequestResult getVerifyCode(String phone) {
		store.newVerifyCode(phone);
		return ok("验证码已发送");
	}

	public RequestResult verifyCodeAuth(String phone, String code) {
		synchronized (store) {
			if (code == null || !code.equals(store.verifyCodes.get(phone)))
				return error(4104, "验证码错误");
			store.verifiedPhones.add(phone);
		}
		return ok("验证成功");
	}

	/** needs a verifyCodeAuth of the phone first */
	public RequestResult resetPassword(String phone, String userPwd) {
		synchronized (store) {
			Store.Account a = store.find(phone);
			if (a == null)
				return error(4103, "号码未注册");
			if (!store.verifiedPhones.remove(phone))
				return error(4104, "验证码错误");
			a.password = userPwd;
		}
		return ok("密码已重置");
	}

	/** username is the phone; password and nickname in plain text */
	public RequestResult regUserSex(User user, String code, ClientInfo clientInfo) {
		return register(user.getUsername(), user.getPassword(), user.getNickname(), user.getSex(), code,
				user.getImsi());
	}

	/** as PublicApi.regUser sends it: DES(phone), DES(password), nickname, SMS code, device id */
	public RequestResult regUser(String phone, String password, String nickname, String code, String imsi,
			ClientInfo clientInfo) {
		return register(DES.decrypt(phone), DES.decrypt(password), nickname, 1, code, imsi);
	}

	/** as PublicApi.regUserImsi sends it: DES(password), DES(phone), SMS code, device id */
	public RequestResult regUserImsi(String password, String phone, String code, String imsi,
			ClientInfo clientInfo) {
		String p = DES.decrypt(phone);
		return register(p, DES.decrypt(password), "用户" + p.substring(Math.max(0, p.length() - 4)), 1, code, imsi);
	}

	RequestResult register(String phone, String password, String nickname, int sex, String code, String imsi) {
		synchronized (store) {
			if (store.find(phone) != null)
				return error(4106, "此号码已经被注册");
			if (code == null || !code.equals(store.verifyCodes.get(phone)))
				return error(4104, "验证码错误");
			store.verifyCodes.remove(phone);
			store.addUser(phone, password, nickname, sex, 1);
			if (imsi != null)
				store.bindDevice(phone, imsi);
		}
		RequestResult r = ok("注册成功");
		r.put("username", phone);
		return r;
	}

	public RequestResult getRegPhone() {
		RequestResult r = ok("");
		r.put("phone", Store.SERVER_PHONE);
		return r;
	}

	/** answers once the device's registration SMS has reached the server (see Store.receiveSms) */
	public RequestResult getAutoRegResult(ClientInfo clientInfo, String imsi) throws InterruptedException {
		Store.Account a = store.awaitImsi(imsi, autoRegWaitMillis);
		if (a == null)
			return error(4107, "没有收到注册短信，请稍后再试");
		RequestResult r = ok("注册成功");
		r.put("username", a.username);
		r.put("password", a.password);
		return r;
	}

	public RequestResult addPoint(String name) {
		Store.Account a = store.find(name);
		if (a == null)
			return error(4108, "用户不存在");
		synchronized (store) {
			a.points += POINT_STEP;
		}
		RequestResult r = ok("积分+" + POINT_STEP);
		r.put("user_point", a.points);
		return r;
	}

	public RequestResult getVersion(String criteria_name, String criteria_id) {
		RequestResult r = ok("");
		r.getMap().put("version", latestVersion);
		r.put("apk_url", apkUrl);
		return r;
	}

	static User toUser(Store.Account a) {
		User u = new User();
		u.setUsername(a.username);
		u.setPassword(a.password);
		u.setNickname(a.nickname);
		u.setPhone(a.phone);
		u.setCityCode(a.cityCode);
		u.setRole(a.role);
		u.setSex(a.sex);
		u.setImsi(a.imsi);
		return u;
	}
}

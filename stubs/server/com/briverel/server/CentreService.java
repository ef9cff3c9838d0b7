// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.CarOwner;
import com.briverel.api.model.Evaluate;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserAuthData;
import com.briverel.api.model.UserInfoDetail;
import com.briverel.utils.IDCard;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the backend's user centre (IUserAPI on path "user", IRatingAPI on path "rating"),
 * written for this project: each user's profile and head picture, the verification photos and
 * states, the phone check by SMS code, the car information and car photos, and the ratings a user
 * was given. The uploaded pictures are served over HTTP under "pic/" (head/NAME.png, car/FILE,
 * auth/FILE), where the app fetches them. Calls about the caller's own account answer 4006 until
 * that account has logged in since the server started.
 */
public class CentreService {
	/** the keys a profile keeps (upLoadUserProfile, getUserProfile) */
	static final List<String> PROFILE_KEYS = Arrays.asList("nickname", "sign", "secrecy", "sex", "birthday",
			"profession", "email");
	/** the car photo types a user may keep at once */
	static final int MAX_CAR_PHOTOS = 4;
	static final int PAGE_SIZE = 20;

	final Store store;
	/** real name, ID number and phone of UserInfoDetail by username (guarded by the store) */
	final Map<String, UserInfoDetail> details = new HashMap<String, UserInfoDetail>();
	final Map<String, UserAuthData> authData = new HashMap<String, UserAuthData>();
	final Map<String, CarOwner> carOwners = new HashMap<String, CarOwner>();
	/** car photo file names by username, by type */
	final Map<String, TreeMap<Integer, String>> carPhotos = new HashMap<String, TreeMap<Integer, String>>();
	/** uploaded pictures by their path under pic/ */
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	CentreService(Store store) {
		this.store = store;
	}

	/** The account if it is logged in, else null with the error in err[0]. */
	private Store.Account own(String username, RequestResult[] err) {
		err[0] = store.refusal(username);
		return err[0] == null ? store.find(username) : null;
	}

	/** Whether the bytes start as a PNG or a JPEG file does. */
	static boolean isImage(byte[] b) {
		return b != null && b.length > 4
				&& ((b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
						|| (b[0] == (byte) 0xFF && b[1] == (byte) 0xD8));
	}

	public RequestResult getUserProfile(String userName) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(userName, err);
		if (a == null)
			return err[0];
		RequestResult r = ok("");
		synchronized (store) {
			HashMap<String, Object> p = new HashMap<String, Object>(profile(a.username));
			p.put("nickname", a.nickname);
			p.put("sex", a.sex);
			r.getMap().put("profile", p);
		}
		return r;
	}

	/** the user's profile in the store (nickname and sex live in the account); call holding the store */
	private HashMap<String, Object> profile(String username) {
		HashMap<String, Object> p = store.profiles.get(username);
		if (p == null) {
			p = new HashMap<String, Object>();
			p.put("secrecy", 1);
			store.profiles.put(username, p);
		}
		return p;
	}

	/** keys kept: PROFILE_KEYS; sex and secrecy 0 or 1; the nickname not empty */
	public RequestResult upLoadUserProfile(String userName, HashMap<String, Object> userProfileDetail) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(userName, err);
		if (a == null)
			return err[0];
		for (Map.Entry<String, Object> e : userProfileDetail.entrySet()) {
			String k = e.getKey();
			Object v = e.getValue();
			if (!PROFILE_KEYS.contains(k))
				return error(4101, "不能修改的资料：" + k);
			if ((k.equals("sex") || k.equals("secrecy")) && !(v instanceof Integer && ((Integer) v == 0 || (Integer) v == 1)))
				return error(4101, "资料有误：" + k);
			if (k.equals("nickname") && (v == null || v.toString().trim().length() == 0))
				return error(4101, "昵称不能为空");
		}
		synchronized (store) {
			for (Map.Entry<String, Object> e : userProfileDetail.entrySet()) {
				if (e.getKey().equals("nickname"))
					a.nickname = e.getValue().toString().trim();
				else if (e.getKey().equals("sex"))
					a.sex = (Integer) e.getValue();
				else
					profile(a.username).put(e.getKey(), e.getValue());
			}
		}
		return ok("修改成功");
	}

	public synchronized RequestResult uploadHead(String name, byte[] datas) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(name, err);
		if (a == null)
			return err[0];
		if (!isImage(datas))
			return error(4102, "不是图片");
		pictures.put("head/" + a.username + ".png", datas);
		return ok("头像已上传");
	}

	public RequestResult getUserInfoDetail(String phone) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		UserInfoDetail out = new UserInfoDetail();
		synchronized (store) {
			UserInfoDetail d = details.get(a.username);
			out.setUsername(a.username);
			out.setRealName(d == null ? "" : d.getRealName());
			out.setIdentityNumber(d == null ? "" : d.getIdentityNumber());
			out.setPhone(d == null ? a.phone : d.getPhone());
			Object profession = profile(a.username).get("profession");
			out.setProfession(profession == null ? "" : profession.toString());
			out.setSecrecy((Integer) profile(a.username).get("secrecy"));
			out.setSex(a.sex);
		}
		RequestResult r = ok("");
		r.getMap().put("info", out);
		return r;
	}

	/** An ID number, when given, must pass utils.IDCard's check; sex, secrecy and profession are the profile's. */
	public RequestResult updateUserInfoDetail(String phone, UserInfoDetail userInfoDetail) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		String id = userInfoDetail.getIdentityNumber();
		if (id != null && id.length() > 0) {
			String reason = IDCard.validate(id);
			if (reason.length() > 0)
				return error(4103, reason);
		}
		synchronized (store) {
			details.put(a.username, userInfoDetail);
			if (userInfoDetail.getSex() != null)
				a.sex = userInfoDetail.getSex();
			if (userInfoDetail.getSecrecy() != null)
				profile(a.username).put("secrecy", userInfoDetail.getSecrecy());
			if (userInfoDetail.getProfession() != null)
				profile(a.username).put("profession", userInfoDetail.getProfession());
		}
		return ok("保存成功");
	}

	/**
	 * The phone check: code must be the last SMS code sent to phone (public getVerifyCode). The
	 * phone becomes the account's, verified; a phone of another account is refused.
	 */
	public RequestResult phoneAuth(String phone, String student, String name) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		synchronized (store) {
			Store.Account holder = store.find(student);
			if (holder != null && holder != a)
				return error(4104, "该手机号已被其他用户使用");
			if (name == null || !name.equals(store.verifyCodes.get(student)))
				return error(4105, "验证码错误");
			store.verifyCodes.remove(student);
			a.phone = student;
			a.authState.put("phone", 2);
		}
		return ok("手机认证成功");
	}

	/** the verification a photo type belongs to (UserAuthData's types), or null */
	static String authKey(int type) {
		if (type == UserAuthData.ID_CARD_PICA || type == UserAuthData.ID_CARD_PICB)
			return "idCard";
		if (type == UserAuthData.DRIVING_PICA || type == UserAuthData.DRIVING_PICB)
			return "driving";
		if (type == UserAuthData.CARPLATE_PICA || type == UserAuthData.CARPLATE_PICB)
			return "carPlate";
		return null;
	}

	/**
	 * A verification photo: kept, and its verification goes to 1 (in review) from 0 (none) or 4
	 * (failed); one already passed (2) takes no more photos.
	 */
	public RequestResult uploadPhoto(String phone, byte[] bytes, int index) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		String key = authKey(index);
		if (key == null)
			return error(4106, "照片类型有误");
		if (!isImage(bytes))
			return error(4102, "不是图片");
		synchronized (store) {
			if (Integer.valueOf(2).equals(a.authState.get(key)))
				return error(4107, "已经审核通过");
			a.authState.put(key, 1);
		}
		synchronized (this) {
			String file = a.username + "_" + index + ".jpg";
			pictures.put("auth/" + file, bytes);
			UserAuthData d = authData(a.username);
			if (index == UserAuthData.ID_CARD_PICA)
				d.setIdCardPicA(file);
			else if (index == UserAuthData.ID_CARD_PICB)
				d.setIdCardPicB(file);
			else if (index == UserAuthData.DRIVING_PICA)
				d.setDrivingPicA(file);
			else if (index == UserAuthData.DRIVING_PICB)
				d.setDrivingPicB(file);
			else if (index == UserAuthData.CARPLATE_PICA)
				d.setCarPlatePicA(file);
			else
				d.setCarPlatePicB(file);
		}
		return ok("上传成功，等待审核");
	}

	private UserAuthData authData(String username) {
		UserAuthData d = authData.get(username);
		if (d == null) {
			d = new UserAuthData();
			d.setId(authData.size() + 1);
			d.setUsername(username);
			authData.put(username, d);
		}
		return d;
	}

	public synchronized RequestResult getUserAuthData(String phone) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		RequestResult r = ok("");
		r.getMap().put("auth_data", authData(a.username));
		return r;
	}

	/** sets the fields the CarOwner carries (a seat count only when above 0) */
	public synchronized RequestResult updCarowner(CarOwner carOwner) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(carOwner.getUsername(), err);
		if (a == null)
			return err[0];
		if (carOwner.getSeat() < 0 || carOwner.getSeat() > 50)
			return error(4101, "座位数有误");
		CarOwner c = carOwner(a.username);
		if (carOwner.getCarName() != null)
			c.setCarName(carOwner.getCarName());
		if (carOwner.getCarColour() != null)
			c.setCarColour(carOwner.getCarColour());
		if (carOwner.getSeat() > 0)
			c.setSeat(carOwner.getSeat());
		if (carOwner.getCarNum() != null)
			c.setCarNum(carOwner.getCarNum());
		return ok("修改成功");
	}

	private CarOwner carOwner(String username) {
		CarOwner c = carOwners.get(username);
		if (c == null) {
			c = new CarOwner();
			c.setUsername(username);
			carOwners.put(username, c);
		}
		return c;
	}

	public synchronized RequestResult getCarowner(String phone) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		RequestResult r = ok("");
		r.getMap().put("carOwner", carOwner(a.username));
		return r;
	}

	/** a car photo of the type: replaces the one of that type; at most MAX_CAR_PHOTOS types */
	public synchronized RequestResult uploadCarPic(String phone, byte[] bytes, int index) {
		RequestResult[] err = new RequestResult[1];
		Store.Account a = own(phone, err);
		if (a == null)
			return err[0];
		if (!isImage(bytes))
			return error(4102, "不是图片");
		TreeMap<Integer, String> photos = carPhotos.get(a.username);
		if (photos == null)
			carPhotos.put(a.username, photos = new TreeMap<Integer, String>());
		if (!photos.containsKey(index) && photos.size() >= MAX_CAR_PHOTOS)
			return error(4109, "最多上传" + MAX_CAR_PHOTOS + "张车照");
		String file = a.username + "_" + index + ".jpg";
		photos.put(index, file);
		pictures.put("car/" + file, bytes);
		return ok("车照已上传");
	}

	/** carPhoto [{photo, type}] by type; 4110 when there is none */
	public synchronized RequestResult getCarPhoto(String phone) {
		Store.Account a = store.find(phone);
		if (a == null)
			return error(4108, "用户不存在");
		TreeMap<Integer, String> photos = carPhotos.get(a.username);
		if (photos == null || photos.isEmpty())
			return error(4110, "没有车照");
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (Map.Entry<Integer, String> e : photos.entrySet()) {
			HashMap<String, Object> m = new HashMap<String, Object>();
			m.put("photo", e.getValue());
			m.put("type", e.getKey());
			list.add(m);
		}
		RequestResult r = ok("");
		r.getMap().put("carPhoto", list);
		return r;
	}

	/** the ratings the car owner was given by passengers, newest first, PAGE_SIZE a page */
	public RequestResult getCarRating(String mobile, int line_id) {
		return evaluations(mobile, false, line_id);
	}

	/** the ratings the passenger was given by car owners, newest first, PAGE_SIZE a page */
	public RequestResult getPsgEvaluate(String mobile, int id) {
		return evaluations(mobile, true, id);
	}

	private RequestResult evaluations(String mobile, boolean ofPassenger, int page) {
		Store.Account a = store.find(mobile);
		if (a == null)
			return error(4108, "用户不存在");
		ArrayList<Evaluate> list = new ArrayList<Evaluate>();
		// the date as the server sends it, a timestamp with its tenths (the list drops them)
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.0'");
		synchronized (store) {
			for (int i = store.ratings.size() - 1; i >= 0; i--) {
				Store.Rating g = store.ratings.get(i);
				String rated = ofPassenger ? g.rating.getPassenger() : g.rating.getCarowner();
				if (g.ofPassenger != ofPassenger || !a.username.equals(rated))
					continue;
				Store.Account by = store.find(ofPassenger ? g.rating.getCarowner() : g.rating.getPassenger());
				Evaluate e = new Evaluate();
				e.setNickname(by == null ? "" : by.nickname);
				e.setComment(g.rating.getComment());
				e.setRate(g.rating.getRate());
				e.setDate(f.format(g.date));
				list.add(e);
			}
		}
		int from = Math.min(list.size(), Math.max(0, page) * PAGE_SIZE);
		RequestResult r = ok("");
		r.getMap().put("evaluate_info", new ArrayList<Evaluate>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE))));
		return r;
	}

	/** GET pic/PATH: an uploaded picture, else 404 */
	void servePicture(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceFirst("^/pic/*", "").replaceAll("/+", "/");
		byte[] b;
		synchronized (this) {
			b = pictures.get(path);
		}
		if (b == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		}
		ex.close();
	}
}

// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.BusinessLoc;
import com.briverel.api.model.CarOwner;
import com.briverel.api.model.CouponItem;
import com.briverel.api.model.GiftEvent;
import com.briverel.api.model.GiftItem;
import com.briverel.api.model.Notify;
import com.briverel.api.model.Prize;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SMSInvite;
import com.briverel.api.model.SNSShare;
import com.briverel.api.model.UserTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's points, lucky draw, gift and partner-business calls (IUserAPI on path
 * "user", IBusinessAPI on path "business"), written for this project. Signing in adds points once
 * a day; the point tasks are completed by the events they name (sign-in, a draw, a share, a line
 * published today, the verification states) and pay their points once (daily tasks once a day); a
 * draw costs {@link #DRAW_COST} points and picks a prize from {@link #PRIZES} by its weight; gift
 * events are given to users (a notice of type 4) and hand out codes by their take type.
 */
public class PointsService {
	public static final int DRAW_COST = 20, PAGE = 10;
	/** the prize table: type (1 points, 2 拼币, 3-5 coupons), content, weight of 100, amount (points, 拼币 or codes) */
	public static final Object[][] PRIZES = {
			{ 1, "5积分", 40, 5 },
			{ 1, "20积分", 25, 20 },
			{ 2, "1拼币", 15, 1 },
			{ 3, "5元购物券", 10, 1 },
			{ 5, "3元彩金", 7, 1 },
			{ 4, "双人电影券", 3, 2 } };
	/** the tasks: id, list type (1 daily, 2 novice, 3 wonderful), name, points, detail, once a day */
	static final Object[][] TASKS = {
			{ 1, 1, "每日签到", 5, "每天在积分任务页签到一次。", true },
			{ 3, 1, "发布一条拼车线路", 5, "每天发布一条上下班拼车线路。", true },
			{ 22, 2, "第一次积分抽奖", 10, "在积分抽奖转盘上抽奖一次。", false },
			{ 23, 2, "第一次分享", 10, "把同路出行分享给好友。", false },
			{ 27, 2, "手机认证", 20, "通过手机号码认证。", false },
			{ 28, 2, "身份认证", 20, "通过身份证认证。", false },
			{ 29, 2, "车主认证", 20, "通过行驶证认证。", false },
			{ 14, 2, "填写车型", 5, "在车主信息里填写车型。", false },
			{ 15, 2, "填写车身颜色", 5, "在车主信息里填写车身颜色。", false },
			{ 16, 2, "填写座位数", 5, "在车主信息里填写座位数。", false },
			{ 17, 2, "填写车牌号", 5, "在车主信息里填写车牌号。", false },
			{ 18, 2, "上传车辆照片", 10, "上传一张车辆照片。", false },
			{ 31, 3, "每天抽奖一次", 5, "每天在积分抽奖转盘上抽奖一次。", true },
			{ 33, 3, "每天分享一次", 5, "每天把同路出行分享给好友一次。", true },
			{ 34, 3, "邀请通讯录好友", 10, "用短信邀请手机通讯录里的好友。", false },
			{ 35, 3, "意见反馈", 10, "您的意见被采纳即送积分，可多次参加。", false } };
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	final Store store;
	/** the day the services count in; tests may move it */
	public Clock clock = Clock.systemDefaultZone();
	/** draws the prizes; tests may replace it */
	public Random random = new Random();
	/** the gift events run by the partners, by id */
	public final Map<Integer, GiftEvent> giftEvents = new LinkedHashMap<Integer, GiftEvent>();
	/** the days each user's tasks were last completed: username -> task id -> day */
	final Map<String, Map<Integer, LocalDate>> done = new HashMap<String, Map<Integer, LocalDate>>();
	/** all prizes drawn, oldest first, and the drawing user of each prize id */
	final List<Prize> prizes = new ArrayList<Prize>();
	final Map<Integer, String> prizeOwner = new HashMap<Integer, String>();
	final Map<Integer, List<CouponItem>> coupons = new HashMap<Integer, List<CouponItem>>();
	final List<SNSShare> shares = new ArrayList<SNSShare>();
	/** gift events given to a user, shared for (take type "share"), and the codes handed out */
	final Map<String, Set<Integer>> given = new HashMap<String, Set<Integer>>(), sharedGifts = new HashMap<String, Set<Integer>>();
	final Map<String, List<GiftItem>> giftCodes = new HashMap<String, List<GiftItem>>();

	/** the car information and photos (tasks 14-18) and the SMS invitations of contacts (task 34) */
	final CentreService centre;
	final InviteService invites;

	PointsService(Store store, CentreService centre, InviteService invites) {
		this.store = store;
		this.centre = centre;
		this.invites = invites;
		addGiftEvent(1, "爱车洗车八折券", "share", 0x2E7D32);
		addGiftEvent(2, "加油满200减20元", "line", 0x1565C0);
		addGiftEvent(3, "保养工时费五折", "direct", 0xC62828);
	}

	private void addGiftEvent(int id, String title, String takeType, int rgb) {
		GiftEvent e = new GiftEvent();
		e.setId(id);
		e.setTitle(title);
		e.setTakeType(takeType);
		e.setEndDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		e.setLogo(png(rgb, 64, 64));
		e.setDetailBanner(png(rgb, 320, 120));
		e.setDetail("<p>" + title + "：活动期间凭优惠码到合作商家享受优惠。</p>|<p>" + title + "：请在活动截止前到店出示优惠码。</p>");
		e.setInviteText("我在同路出行领到了" + title + "，你也快来领吧！|http://www.carpool.example/dl/share/gift.jpg");
		e.setUseInfo("<p>每个优惠码限用一次，不与其他优惠同享。</p>");
		e.setContactInfo("合作商家客服：<b>010-64788800</b>");
		giftEvents.put(id, e);
	}

	/** a solid-colour PNG (the events' logo and banner) */
	static byte[] png(int rgb, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** the logged-in account, or null with the error in res[0] */
	private Store.Account session(String name, RequestResult[] res) {
		res[0] = store.refusal(name);
		return res[0] == null ? store.find(name) : null;
	}

	private LocalDate today() {
		return LocalDate.now(clock);
	}

	private static Object[] task(int id) {
		for (Object[] t : TASKS)
			if ((Integer) t[0] == id)
				return t;
		throw new IllegalArgumentException("no task " + id);
	}

	private boolean isDone(Store.Account a, int taskId) {
		Map<Integer, LocalDate> d = done.get(a.username);
		LocalDate day = d == null ? null : d.get(taskId);
		return day != null && (!(Boolean) task(taskId)[5] || day.equals(today()));
	}

	/** Completes the task and pays its points, unless it is already done (today, for a daily task). */
	private void complete(Store.Account a, int taskId) {
		if (isDone(a, taskId))
			return;
		done.computeIfAbsent(a.username, k -> new HashMap<Integer, LocalDate>()).put(taskId, today());
		a.points += (Integer) task(taskId)[3];
	}

	public RequestResult isSigIn(String name) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(name, res);
			if (a == null)
				return res[0];
			RequestResult r = ok("");
			if (isDone(a, 1))
				r.put("is_sigin", done.get(a.username).get(1).toString());
			return r;
		}
	}

	public RequestResult signIn(String name) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(name, res);
			if (a == null)
				return res[0];
			if (isDone(a, 1))
				return error(4160, "今天已经签到过了，明天再来吧");
			complete(a, 1);
			RequestResult r = ok("签到成功，积分+" + task(1)[3]);
			r.put("user_point", a.points);
			return r;
		}
	}

	/** type 1 daily, 2 novice, 3 wonderful; all of a list fit on page 0 */
	public RequestResult getUserTask(String phone, int type, int page) {
		RequestResult[] res = { null };
		Store.Account who = store.find(phone);
		CarOwner car = null;
		boolean carPhoto = false;
		if (who != null) {
			synchronized (centre) {
				car = centre.carOwners.get(who.username);
				carPhoto = centre.carPhotos.get(who.username) != null && !centre.carPhotos.get(who.username).isEmpty();
			}
		}
		synchronized (store) {
			Store.Account a = session(phone, res);
			if (a == null)
				return res[0];
			// tasks completed by the state other services keep
			for (Lines.Line l : store.lines.of(a.username, Lines.PASSENGER))
				lineToday(a, l);
			for (Lines.Line l : store.lines.of(a.username, Lines.CAR_OWNER))
				lineToday(a, l);
			String[] auth = { "phone", "idCard", "carPlate" };
			for (int i = 0; i < auth.length; i++)
				if (Integer.valueOf(2).equals(a.authState.get(auth[i])))
					complete(a, 27 + i);
			Object[] carInfo = car == null ? new Object[4]
					: new Object[] { car.getCarName(), car.getCarColour(), car.getSeat() > 0 ? car.getSeat() : null, car.getCarNum() };
			for (int i = 0; i < carInfo.length; i++)
				if (carInfo[i] != null && carInfo[i].toString().length() > 0)
					complete(a, 14 + i);
			if (carPhoto)
				complete(a, 18);
			for (SMSInvite s : invites.smsInvites())
				if (s.getType() == 0 && a.username.equals(s.getUsername()))
					complete(a, 34);
			ArrayList<UserTask> list = new ArrayList<UserTask>();
			for (Object[] t : TASKS) {
				if ((Integer) t[1] != type || page > 0)
					continue;
				UserTask u = new UserTask();
				u.setTaskId((Integer) t[0]);
				u.setTaskName((String) t[2]);
				u.setGiftPoint((Integer) t[3]);
				u.setDetail((String) t[4]);
				u.setTaskStaet(isDone(a, u.getTaskId()) ? 1 : 0);
				list.add(u);
			}
			RequestResult r = ok("");
			r.getMap().put("user_task", list);
			return r;
		}
	}

	private void lineToday(Store.Account a, Lines.Line l) {
		if (l.addTime.toInstant().atZone(clock.getZone()).toLocalDate().equals(today()))
			complete(a, 3);
	}

	/** Spends DRAW_COST points and draws a prize by the table's weights; too few points: refused, nothing spent. */
	public RequestResult luckyDraw(String param1) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			if (a.points < DRAW_COST)
				return error(4161, "积分不足，每次抽奖需要" + DRAW_COST + "积分");
			a.points -= DRAW_COST;
			int roll = random.nextInt(100);
			Object[] row = PRIZES[PRIZES.length - 1];
			for (Object[] p : PRIZES) {
				if (roll < (Integer) p[2]) {
					row = p;
					break;
				}
				roll -= (Integer) p[2];
			}
			Prize prize = new Prize();
			prize.setId(prizes.size() + 1);
			prize.setType((Integer) row[0]);
			prize.setContent((String) row[1]);
			prize.setAddTime(LocalDateTime.now(clock).format(TIME));
			prizes.add(prize);
			prizeOwner.put(prize.getId(), a.username);
			int amount = (Integer) row[3];
			if (prize.getType() == 1)
				a.points += amount;
			else if (prize.getType() == 2)
				a.carbonCard += amount;
			else {
				List<CouponItem> items = new ArrayList<CouponItem>();
				for (int i = 0; i < amount; i++) {
					CouponItem c = new CouponItem();
					c.setCode(String.format("Q%d%06d", prize.getId(), store.random.nextInt(1000000)));
					c.setName(prize.getContent());
					c.setDetail("<p>" + prize.getContent() + "：抽奖所得，有效期30天。</p>");
					c.setUseInfo("<p>在合作商家消费时出示兑换码，每个兑换码限用一次。</p>");
					c.setContactInfo("客服电话：<b>010-64788800</b>");
					items.add(c);
				}
				coupons.put(prize.getId(), items);
			}
			complete(a, 22);
			complete(a, 31);
			RequestResult r = ok("恭喜您抽中" + prize.getContent());
			r.getMap().put("prize", prize);
			r.put("user_point", a.points);
			return r;
		}
	}

	/** the newest prizes of all users (masked phones) and the rules made from the prize table */
	public RequestResult getNewPrizeLog() {
		synchronized (store) {
			ArrayList<Prize> list = new ArrayList<Prize>();
			for (int i = prizes.size() - 1; i >= 0 && list.size() < PAGE; i--) {
				Prize p = prizes.get(i), shown = new Prize();
				String u = prizeOwner.get(p.getId());
				shown.setId(p.getId());
				shown.setType(p.getType());
				shown.setAddTime(p.getAddTime());
				shown.setContent((u.length() > 7 ? u.substring(0, 3) + "****" + u.substring(7) : u) + " 抽中 " + p.getContent());
				list.add(shown);
			}
			StringBuilder rules = new StringBuilder("<p>每次抽奖消耗" + DRAW_COST + "积分。</p><ul>");
			for (Object[] p : PRIZES)
				rules.append("<li>").append(p[1]).append("：").append(p[2]).append("%</li>");
			RequestResult r = ok("");
			r.put("rules", rules.append("</ul>").toString());
			r.getMap().put("prize_log", list);
			return r;
		}
	}

	/** the user's prizes, newest first, PAGE a page */
	public RequestResult getPrizeLog(String param1, int param2) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			ArrayList<Prize> mine = new ArrayList<Prize>();
			for (int i = prizes.size() - 1; i >= 0; i--)
				if (a.username.equals(prizeOwner.get(prizes.get(i).getId())))
					mine.add(prizes.get(i));
			RequestResult r = ok("");
			r.getMap().put("prize_log", new ArrayList<Prize>(mine.subList(Math.min(mine.size(), param2 * PAGE),
					Math.min(mine.size(), (param2 + 1) * PAGE))));
			return r;
		}
	}

	public RequestResult getCouponItem(String param1, int param2) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			if (!a.username.equals(prizeOwner.get(param2)) || !coupons.containsKey(param2))
				return error(4162, "没有这个奖品的兑换券");
			RequestResult r = ok("");
			r.getMap().put("coupon_item", new ArrayList<CouponItem>(coupons.get(param2)));
			return r;
		}
	}

	public RequestResult getAllBusinessLoc(String userName) {
		synchronized (store) {
			RequestResult r = ok("");
			r.getMap().put("locs", new ArrayList<BusinessLoc>(store.businesses));
			return r;
		}
	}

	/** Records a share as the app starts it; answers its shareId. */
	public RequestResult addSnsShare(SNSShare share) {
		RequestResult[] res = { null };
		synchronized (store) {
			if (session(share.getUsername(), res) == null)
				return res[0];
			share.setShareId(shares.size() + 1);
			share.setShareDate(LocalDateTime.now(clock).format(TIME));
			shares.add(share);
			RequestResult r = ok("");
			r.put("shareId", share.getShareId());
			return r;
		}
	}

	/** A share the user has sent ("success") completes the share tasks, or the share a gift event asks for. */
	public RequestResult updSnsShareState(SNSShare share) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(share.getUsername(), res);
			if (a == null)
				return res[0];
			int i = share.getShareId() - 1;
			if (i < 0 || i >= shares.size() || !a.username.equals(shares.get(i).getUsername()))
				return error(4163, "没有这条分享记录");
			SNSShare s = shares.get(i);
			boolean sent = SNSShare.STATE_SUCCESS.equals(share.getShareState()) && !SNSShare.STATE_SUCCESS.equals(s.getShareState());
			s.setShareState(share.getShareState());
			s.setShareType(share.getShareType());
			if (sent) {
				complete(a, 23);
				complete(a, 33);
				if (SNSShare.PURPOSE_GIFT.equals(s.getSharePurpose()) && s.getRelateData() != null)
					sharedGifts.computeIfAbsent(a.username, k -> new HashSet<Integer>()).add(Integer.valueOf(s.getRelateData()));
			}
			RequestResult r = ok("");
			r.put("user_point", a.points);
			return r;
		}
	}

	/** Gives the gift event to the user: a notice of type 4 whose json_data names the event and how it is taken. */
	public Notify giveGiftEvent(String username, int eventId) {
		synchronized (store) {
			GiftEvent e = giftEvents.get(eventId);
			given.computeIfAbsent(username, k -> new HashSet<Integer>()).add(eventId);
			String json = "{\"eventId\":" + eventId + ",\"takeType\":\"" + e.getTakeType() + "\",\"takeState\":\""
					+ (taken(username, e) ? "taken" : "untake") + "\"}";
			return store.addNotify(username, 4, "礼品活动", "送您一份" + e.getTitle() + "，点击查看", json);
		}
	}

	/** whether the user has done what the event's take type asks: shared it, published a line with it, or nothing */
	private boolean taken(String username, GiftEvent e) {
		if ("share".equals(e.getTakeType()))
			return sharedGifts.getOrDefault(username, new HashSet<Integer>()).contains(e.getId());
		if ("line".equals(e.getTakeType()))
			return store.takenGiftEvents.getOrDefault(username, new HashSet<Integer>()).contains(e.getId());
		return true;
	}

	private boolean isMine(String username, int eventId) {
		return given.getOrDefault(username, new HashSet<Integer>()).contains(eventId)
				|| store.takenGiftEvents.getOrDefault(username, new HashSet<Integer>()).contains(eventId);
	}

	public RequestResult getMyGiftEvents(String param1) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			ArrayList<GiftEvent> list = new ArrayList<GiftEvent>();
			for (GiftEvent e : giftEvents.values())
				if (isMine(a.username, e.getId()))
					list.add(e);
			RequestResult r = ok("");
			r.getMap().put("events", list);
			return r;
		}
	}

	/** the running events the user has not got yet (param2, the city, is not narrowed on: every partner serves all cities) */
	public RequestResult getGiftEventNew(String param1, String param2) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			ArrayList<GiftEvent> list = new ArrayList<GiftEvent>();
			for (GiftEvent e : giftEvents.values())
				if (!isMine(a.username, e.getId()) && e.getEndDate().after(new Date()))
					list.add(e);
			RequestResult r = ok("");
			r.getMap().put("events", list);
			return r;
		}
	}

	public RequestResult getGiftEventById(String param1, int param2) {
		synchronized (store) {
			GiftEvent e = giftEvents.get(param2);
			if (e == null)
				return error(4164, "活动不存在");
			RequestResult r = ok("");
			r.getMap().put("event", e);
			return r;
		}
	}

	/** The user's codes of the event, made on the first call once the event is taken; 4148 until a "share" event is shared. */
	public RequestResult getGiftItem(String param1, int param2) {
		RequestResult[] res = { null };
		synchronized (store) {
			Store.Account a = session(param1, res);
			if (a == null)
				return res[0];
			GiftEvent e = giftEvents.get(param2);
			if (e == null || !isMine(a.username, param2))
				return error(4164, "您没有参加这个活动");
			if (!taken(a.username, e))
				return "share".equals(e.getTakeType()) ? error(4148, "分享给好友后即可获得优惠码")
						: error(4165, "发布一条带本活动的线路后即可获得优惠码");
			List<GiftItem> items = giftCodes.get(a.username + "/" + param2);
			if (items == null) {
				GiftItem item = new GiftItem();
				item.setCode(String.format("G%d%08d", param2, store.random.nextInt(100000000)));
				items = new ArrayList<GiftItem>();
				items.add(item);
				giftCodes.put(a.username + "/" + param2, items);
			}
			RequestResult r = ok("");
			r.getMap().put("items", new ArrayList<GiftItem>(items));
			return r;
		}
	}
}

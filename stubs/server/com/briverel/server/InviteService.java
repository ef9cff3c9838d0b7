// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import static com.briverel.server.BackendServer.error;
import static com.briverel.server.BackendServer.ok;

import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SMSInvite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the backend's invitations (IUserAPI, path "user"), written for this project: the
 * invitations sent by SMS from the user's phone, one record a phone (type 0, to the app) or a phone
 * and line (type 1, to the inviter's line); the SMS sends the app reports; and the invitations of
 * friends to a car owner's line, each a notice (type 2, jsonData {"lineId":id}) to the friend.
 */
public class InviteService {
	final Store store;
	/** the SMS invitations recorded, oldest first */
	final List<SMSInvite> smsInvites = new ArrayList<SMSInvite>();
	/** the invitation SMS each user has reported sent (inviteCallback), by username */
	final Map<String, Integer> sentReports = new HashMap<String, Integer>();
	/** the users invited to each line by a notice, by line id */
	final Map<Integer, Set<String>> invitedToLine = new HashMap<Integer, Set<String>>();

	InviteService(Store store) {
		this.store = store;
	}

	private Store.Account session(String username, RequestResult[] refused) {
		refused[0] = store.refusal(username);
		return refused[0] == null ? store.find(username) : null;
	}

	/** The invitation of a phone sent by SMS; a line invitation names one of the inviter's lines. */
	public RequestResult addSMSInvite(String phone, SMSInvite smsInvite) {
		RequestResult[] refused = { null };
		Store.Account a = session(phone, refused);
		if (a == null)
			return refused[0];
		String to = smsInvite.getInvitePhone() == null ? "" : smsInvite.getInvitePhone().replaceAll("\\D", "");
		if (!to.matches("1\\d{10}"))
			return error(4301, "请输入正确的手机号码");
		int lineId = smsInvite.getType() == 1 ? smsInvite.getLineId() : 0;
		if (smsInvite.getType() == 1) {
			Lines.Line l = store.lines.line(lineId);
			if (l == null || !l.username.equals(a.username))
				return error(4302, "线路不存在");
		}
		synchronized (smsInvites) {
			for (SMSInvite s : smsInvites)
				if (s.getType() == smsInvite.getType() && s.getLineId() == lineId && s.getInvitePhone().equals(to))
					return error(4303, "该号码已邀请过");
			SMSInvite s = new SMSInvite();
			s.setUsername(a.username);
			s.setInvitePhone(to);
			s.setType(smsInvite.getType());
			s.setLineId(lineId);
			smsInvites.add(s);
		}
		return ok("邀请已记录");
	}

	/** A report that an invitation SMS of the user went out; count: the user's reports so far. */
	public RequestResult inviteCallback(String orderId) {
		RequestResult[] refused = { null };
		Store.Account a = session(orderId, refused);
		if (a == null)
			return refused[0];
		RequestResult r = ok("");
		synchronized (sentReports) {
			r.put("count", sentReports.merge(a.username, 1, Integer::sum));
		}
		return r;
	}

	/**
	 * Invites the users (usernames) to the car owner's own open line: each gets a notice of type 2
	 * once a line; the inviter and unknown names get none. count: the notices made.
	 */
	public RequestResult addInviteNotify(String userName, String orderId, List<String> phones) {
		RequestResult[] refused = { null };
		Store.Account a = session(userName, refused);
		if (a == null)
			return refused[0];
		Lines.Line l = orderId == null || !orderId.matches("\\d+") ? null : store.lines.line(Integer.parseInt(orderId));
		if (l == null || !l.username.equals(a.username) || l.role != Lines.CAR_OWNER)
			return error(4302, "线路不存在");
		if (l.lineState != 0)
			return error(4304, "线路已关闭");
		if (phones == null || phones.isEmpty())
			return error(4305, "你没有选中想邀请的拼友");
		int count = 0;
		synchronized (invitedToLine) {
			Set<String> invited = invitedToLine.computeIfAbsent(l.id, k -> new HashSet<String>());
			for (String name : phones) {
				Store.Account b = store.find(name);
				if (b == null || b == a || !invited.add(b.username))
					continue;
				store.addNotify(b.username, 2, "拼车邀请", a.nickname + "邀请你拼车：" + l.startKey + "→" + l.endKey + " "
						+ (l.startTime == null ? "" : l.startTime), "{\"lineId\":" + l.id + "}");
				count++;
			}
		}
		RequestResult r = ok("邀请已发送");
		r.put("count", count);
		return r;
	}

	/** the SMS invitations recorded, oldest first (copies) */
	public List<SMSInvite> smsInvites() {
		synchronized (smsInvites) {
			return new ArrayList<SMSInvite>(smsInvites);
		}
	}
}

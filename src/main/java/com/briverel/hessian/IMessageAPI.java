package com.briverel.hessian;

import com.briverel.api.model.Contact;
import com.briverel.api.model.RequestResult;

import java.util.List;

/**
 * MessageApi builds the proxy for this interface at hessianUrl + "message". Method names go over
 * the wire, so the spelling getUerinfo must keep matching the server.
 */
public interface IMessageAPI {

	/**
	 * 发送信息
	 * 
	 * @param sender
	 * @param receiver
	 * @param message
	 * @return
	 */
	public RequestResult send(String sender, String receiver, String message);

	/**
	 * 获取最新信息
	 * 
	 * @param username
	 * @param lastTime
	 * @return
	 */
	public RequestResult getMessage(String username, long lastTime);

	/**
	 * 获取用户信息
	 * 
	 * @param username
	 * @return
	 */
	public RequestResult getUerinfo(String username);

	/**
	 * 获取联系人
	 * 
	 * @param username
	 * @param lastTime
	 * @return
	 */
	public RequestResult getContact(String username, long lastTime);

	/**
	 * 增加联系人
	 * 
	 * @param contact
	 * @return
	 */
	public RequestResult addContact(Contact contact);

	/**
	 * 删除联系人
	 * 
	 * @param contact
	 * @return
	 */
	public RequestResult delContact(Contact contact);

	/**
	 * 手机找人
	 * 
	 * @param username
	 * @param phoneList
	 * @return
	 */
	public RequestResult findContactByPhone(String username,
			List<String> phoneList);

	/**
	 * 用户查询手机号码
	 * 
	 * @param username
	 * @return
	 */
	public RequestResult getPhone(String username);
	
	/**
	 * 删除留言评论
	 * @param id
	 * @return
	 */
	public RequestResult delMessage(int id);
}

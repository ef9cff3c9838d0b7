/*
 * Wraps a Hessian proxy for IMessageAPI, reached at the "message" path appended to
 * LocalPrefs.hessianUrl, and forwards each call unchanged. The calls cover messages, contacts,
 * user info and phone lookup. If creating the proxy throws, the error is only printed and api
 * stays null, so every later call throws NullPointerException.
 */
package com.briverel.hessian;

import com.briverel.api.model.Contact;
import com.briverel.api.model.RequestResult;
import com.briverel.utils.LocalPrefs;

import java.util.List;

public class MessageApi {
	IMessageAPI api;
	MyHessianFactory factory;
	public MessageApi() {
		String url = LocalPrefs.hessianUrl + "message";
		factory = new MyHessianFactory();
		try {
			api = (IMessageAPI) factory.create(IMessageAPI.class,url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * lastTime is passed through as a long; getContact takes the same pair of arguments.
	 */
	public RequestResult getMessage(String username, long lastTime) {
		return api.getMessage(username, lastTime);
	}
	
	public RequestResult send(String sender, String receiver, String message) {
		return api.send(sender, receiver, message);
	}


	public RequestResult getUerinfo(String username) {
		return api.getUerinfo(username);
	}


	public RequestResult getContact(String username, long lastTime) {
		return api.getContact(username, lastTime);
	}


	public RequestResult addContact(Contact contact) {
		return api.addContact(contact);
	}


	public RequestResult delContact(Contact contact) {
		return api.delContact(contact);
	}

	
	
	/**
	 * The whole phone list goes in one call with the requesting user's name.
	 */
	public RequestResult findContactByPhone(String username, List<String> phoneList) {
		return api.findContactByPhone(username, phoneList);
	}


	public RequestResult getPhone(String username) {
		return api.getPhone(username);
	}


	/**
	 * Deletes by an int id, with no user name sent.
	 */
	public RequestResult delMessage(int id) {
		return api.delMessage(id);
	}
	
	
	

}

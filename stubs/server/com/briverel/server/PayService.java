// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

/**
 * Stand-in for the backend's pay module (IPayAPI, path "pay"), written for this project: the
 * 拼币 balance of the accounts in the store. Nothing here takes a payment.
 */
public class PayService {
	final Store store;

	PayService(Store store) {
		this.store = store;
	}

	/** -1 for an unknown account, as the More screen reads a failure */
	public Double getCarbonCard(String username) {
		Store.Account a = store.find(username);
		return a == null ? -1.0 : a.carbonCard;
	}
}

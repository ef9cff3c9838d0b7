/*
 * Wraps a Hessian proxy for IBusinessAPI, reached at the "business" path appended to
 * LocalPrefs.hessianUrl, and forwards each call unchanged, returning the server's RequestResult.
 * The proxy is created once in the constructor. If creating it throws, the error is only printed
 * and api stays null, so every later call throws NullPointerException.
 */
package com.briverel.hessian;

import com.briverel.api.model.RequestResult;
import com.briverel.utils.LocalPrefs;

public class BusinessApi {
	IBusinessAPI api;
	MyHessianFactory factory;
	/**
	 * Each instance builds its own factory and proxy, so making a new BusinessApi per request
	 * repeats this setup.
	 */
	public BusinessApi() {
		String url = LocalPrefs.hessianUrl + "business";
		factory = new MyHessianFactory();
		try {
			api = (IBusinessAPI) factory.create(IBusinessAPI.class, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public RequestResult getGiftEventNew(String param1, String param2){
		return api.getGiftEventNew(param1, param2);
	}

	public RequestResult getGiftItem(String param1, int param2) {
		return api.getGiftItem(param1, param2);
	}

	public RequestResult getMyGiftEvents(String param1) {
		return api.getMyGiftEvents(param1);
	}

	public RequestResult getGiftEventById(String param1, int param2) {
		return api.getGiftEventById(param1, param2);
	}

	public RequestResult luckyDraw(String param1) {
		return api.luckyDraw(param1);
	}

	public RequestResult getPrizeLog(String param1, int param2) {
		return api.getPrizeLog(param1, param2);	
	}

	public RequestResult getCouponItem(String param1, int param2) {
		return api.getCouponItem(param1, param2);
	}

	public RequestResult getNewPrizeLog() {
		return api.getNewPrizeLog();
	}

	public RequestResult updPrizeImg() {
		return api.updPrizeImg();
	}
	public RequestResult getAppRecommend(){
		return api.getAppRecommend();
	}
}

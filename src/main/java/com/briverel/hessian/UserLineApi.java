/*
 * Gives callers a local IUserLineAPI object for the remote user-line service. The constructor
 * builds one Hessian proxy for an endpoint under the configured base URL, and each method hands
 * its arguments to that proxy and returns what it gets. The proxy belongs to the instance, so each
 * new UserLineApi builds its own. No state besides the proxy is kept, and no call is retried or
 * cached.
 */
package com.briverel.hessian;

import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;
import com.briverel.utils.LocalPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side delegate that forwards every IUserLineAPI call to a Hessian proxy and returns the
 * remote result unchanged; only getPoiList adds logic of its own (null on failure).
 */
public class UserLineApi implements IUserLineAPI
{
	/**
	 * Kept after construction but used only by the constructor to build api.
	 */
	MyHessianFactory factory;
	/**
	 * Remote proxy that every method calls. If creation failed it stays null, and each forwarding
	 * method then throws NullPointerException, except getPoiList, which catches it and returns
	 * null.
	 */
	IUserLineAPI api;
	
	public UserLineApi()
	{
		// The service name is appended as is, with no separator added, so the endpoint is the base
		// URL followed directly by userline.
		String url=LocalPrefs.hessianUrl+"userline";
		factory=new MyHessianFactory();
		try
		{
			// create returns a proxy for the interface passed as its first argument, so the cast
			// matches that class argument.
			api=(IUserLineAPI)factory.create(IUserLineAPI.class, url);
		}
		catch (Exception e)
		{
			// A creation failure is only printed; the constructor still returns normally, leaving
			// api null.
			e.printStackTrace();
		}
	}
	
	@Override
	public RequestResult addCarLine(HashMap<String, Object> paraMap)
	{
		// Each method below passes its arguments through unchanged and in the same order, so any
		// checking of them happens in the proxy or on the server.
		return api.addCarLine(paraMap);
	}
	
	@Override
	public RequestResult addPassengerLine(HashMap<String, Object> paraMap)
	{
		return api.addPassengerLine(paraMap);
	}
	
	@Override
	public RequestResult addOrder(String username, Map<String, Object> paraMap)
	{
		return api.addOrder(username, paraMap);
	}
	
	@Override
	public RequestResult getOrderList(String username)
	{
		return api.getOrderList(username);
	}
	
	@Override
	public RequestResult getCarActivatLine(String startCity)
	{
		return api.getCarActivatLine(startCity);
	}
	
	@Override
	public RequestResult getApplyList(int carlineId, int pageNo)
	{
		return api.getApplyList(carlineId, pageNo);
	}
	
	@Override
	public RequestResult updOrder(int oid, String shortKey, int startIndex,
			String phoneNum)
	{
		return api.updOrder(oid, shortKey, startIndex, phoneNum);
	}
	
	@Override
	public RequestResult getPassList(int crlineID)
	{
		return api.getPassList(crlineID);
	}

	@Override
	public RequestResult getMyPassengerLine(String username)
	{
		return api.getMyPassengerLine(username);
	}

	@Override
	public RequestResult getMyCarLine(String username)
	{
		return api.getMyCarLine(username);
	}

	@Override
	public RequestResult getOrderkeep(String shortKey)
	{
		return api.getOrderkeep(shortKey);
	}

	@Override
	public RequestResult getAllOrder(String shortKey, int pageNo)
	{
		return api.getAllOrder(shortKey, pageNo);
	}

	@Override
	public RequestResult updateCarline(String username,int startIndex,int pageNo,Map<String,Object> paramMap)
	{
		return api.updateCarline(username, startIndex, pageNo, paramMap);
	}

	@Override
	public RequestResult updatePassengerline(String username,int lineState,int lineId,Map<String,Object> paramMap)
	{
		return api.updatePassengerline(username, lineState, lineId, paramMap);
	}

	@Override
	public RequestResult addOrderAgain(String username, int lineId)
	{
		return api.addOrderAgain(username, lineId);
	}

	@Override
	public RequestResult invitePassenger(String intiator,Map<String,Object> paramMap)
	{
		return api.invitePassenger(intiator, paramMap);
	}

	@Override
	public RequestResult addUserPoi(String userName, UserPoi userPoi)
	{
		return api.addUserPoi(userName, userPoi);
	}

	@Override
	public RequestResult getUserPoi(String userName, int flag)
	{
		return api.getUserPoi(userName, flag);
	}

	@Override
	public RequestResult searchLine(String role, Map<String, Object> pmap,
			int pageno)
	{
		return api.searchLine(role, pmap, pageno);
	}

	@Override
	public RequestResult getCarLineStop(String userName, int carLineId)
	{
		return api.getCarLineStop(userName, carLineId);
	}

	@Override
	public RequestResult getPassengerLineStop(String userName,
			int passengerLineId)
	{
		return api.getPassengerLineStop(userName, passengerLineId);
	}

	@Override
	public RequestResult getOrderLog(int orderId)
	{
		return api.getOrderLog(orderId);
	}

	@Override
	public RequestResult getOrder(int orderId)
	{
		return api.getOrder(orderId);
	}

	@Override
	public RequestResult getCarLineDetail(String username, int lineId)
	{
		return api.getCarLineDetail(username, lineId);
	}

	@Override
	public RequestResult getPassengerLineList(String username, String startKey)
	{
		return api.getPassengerLineList(username, startKey);
	}

	@Override
	public RequestResult getCarLineList(String username, String startKey)
	{
		return api.getCarLineList(username, startKey);
	}

	@Override
	public RequestResult getPassengerLineDetail(String username, int lineId)
	{
		return api.getPassengerLineDetail(username, lineId);
	}

	@Override
	public RequestResult searchPsgLineByCarLine(int carLineId)
	{
		return api.searchPsgLineByCarLine(carLineId);
	}

	@Override
	public RequestResult searchCarLineByPsgLine(int passengerLineId)
	{
		return api.searchCarLineByPsgLine(passengerLineId);
	}

	@Override
	public RequestResult getUserbyLine(String role, int lineId)
	{
		return api.getUserbyLine(role, lineId);
	}

	@Override
	public RequestResult getOrderStatistic(int orderState, int oid)
	{
		return api.getOrderStatistic(orderState, oid);
	}

	@Override
	public RequestResult invitePsgNew(String username,Map<String,Object> paramMap)
	{
		return api.invitePsgNew(username, paramMap);
	}

	@Override
	public RequestResult getPossibleLineType(Map<String, Object> pars)
	{
		return api.getPossibleLineType(pars);
	}

	/**
	 * Returns null when the call fails: the proxy then answers with a RequestResult, not a list.
	 */
	@Override
	public List<UserPoi> getPoiList(Map<String, Object> pars)
	{
		try
		{
			// Any exception from the proxy lands in the catch below, including a
			// NullPointerException when api was never created.
			return api.getPoiList(pars);
		}
		catch (Exception e)
		{
			// Callers must treat null as failure; an empty list from the server stays distinct
			// from it.
			return null;
		}
	}
}

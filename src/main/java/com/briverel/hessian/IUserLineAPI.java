/*
 * Remote interface for lines (routes) and orders between car owners and passengers, and for saved
 * places. It covers posting, updating, searching and matching car and passenger lines, inviting
 * passengers and managing orders, and storing and fetching UserPoi records. Lines are addressed by
 * int ids or numbers and users by name. Most methods return RequestResult; getPoiList returns a
 * List<UserPoi> directly.
 */
package com.briverel.hessian;

import com.briverel.api.model.RequestResult;
import com.briverel.api.model.UserPoi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 路线信息
 * 
 */
public interface IUserLineAPI {

	/*  路线订单模块 */
	
	/**
	 * 车主邀请乘客
	 * @param username
	 * @param orderObj
	 * @return
	 */
	public RequestResult invitePassenger(String username,Map<String, Object> orderObj);
	
		
	/**
	 * Takes the same arguments as invitePassenger: a user name and an order map.
	 */
	public RequestResult invitePsgNew(String username,Map<String, Object> orderObj);
	
	/**
	 * 	车主出发前要不要再邀约乘客
	 * @param lineId
	 * @param page
	 * @return
	 */
	public RequestResult getOrderStatistic(int lineId,int page);
	
	/**
	 * 车主将乘客加入订单群组
	 * @param orderId
	 * @param username
	 * @return
	 */
	public RequestResult updOrder(int orderId, String username,int lineStatus, String remark );
	
	/**
	 * 车主获取所有已同意加入群组的乘客
	 * @param lineId
	 * @return
	 */
	public RequestResult getPassList(int lineId);
	
	/**
	 * 
	 * 车主发车后申请加入的乘客使用抢单
	 * @param lineId
	 * @return
	 */
	public RequestResult getApplyList(int lineId ,int page);
	
	
	/**
	 * 司机获取路线的站点信息
	 * @param lineNo
	 * @return
	 */
	public RequestResult getCarLineStop(String username,int lineNo); 
	
	
	
	/**
	 * Passenger counterpart of getCarLineStop, with the same user-name and line-number arguments.
	 */
	public RequestResult getPassengerLineStop(String username,int lineNo); 
	
	
	
	public RequestResult getOrder(int orderId);
	
	/*  路线广告模块 */
	/**
	 * 求社会车辆搭载
	 * @param passengerline
	 * @return
	 */
	public RequestResult addPassengerLine(HashMap<String,Object> passengerline);
		
	/**
	 * 搜索路线
	 */
	public RequestResult searchLine(String userName,Map<String, Object> searchLine,int currPage);
	
	/**
	 * 社会车辆提供搭载
	 * @param carLine
	 * @return
	 */
	public RequestResult addCarLine(HashMap<String,Object> carLine);
	
	/**
	 * The car and passenger updates both take the user, the line number, an int rideType and a map
	 * of changed fields.
	 */
	public RequestResult updateCarline(String userName,int lineNo,int rideType,Map<String,Object> carLine);
	
	public RequestResult updatePassengerline(String userName,int lineNo, int rideType, Map<String,Object> psgLine);
	
	/**
	 * These two take a single line id each, one starting from a passenger line and the other from
	 * a car line.
	 */
	public RequestResult searchCarLineByPsgLine(int lineId);
	
	public RequestResult searchPsgLineByCarLine(int lineId);

	public RequestResult getOrderList(String userName);	

	public RequestResult getMyCarLine(String userName);

	public RequestResult getMyPassengerLine(String userName);

	public RequestResult getCarLineDetail(String userName,int lineNo);
	
	public RequestResult getPassengerLineDetail(String userName,int lineNo);
	
	public RequestResult addOrderAgain(String username,int orderId);
	
	public RequestResult getOrderkeep(String username);
	
	public RequestResult getCarActivatLine(String userName);
	
	
	/**
	 * The order is described by an untyped map sent with the user name.
	 */
	public RequestResult addOrder(String userName,Map<String, Object> carLine);
	
	public RequestResult getOrderLog(int orderid);
	
	/**
	 * Takes a page number, so callers request all orders one page at a time.
	 */
	public RequestResult getAllOrder(String userName,int page);
	
	/**
	 * UserPoi.saveToServer calls this on a background thread, passing the current app user's name
	 * and the object itself.
	 */
	public RequestResult addUserPoi(String userName,UserPoi poi);
	
	/**
	 * type is an int, like UserPoi's type field.
	 */
	public RequestResult getUserPoi(String userName,int type);
	
	public RequestResult getUserbyLine(String username, int id);
	
	/**
	 * Both list calls filter by a city code given as a String, the same kind of value that
	 * UserPoi.cityCode holds.
	 */
	public RequestResult getCarLineList(String username,String cityCode);
	
	public RequestResult getPassengerLineList(String username, String cityCode);
	
	/**
	 * 起终点之间可能的路线类型：ok 时 data 为 Map<String,Long>
	 */
	public RequestResult getPossibleLineType(Map<String, Object> pars);
	
	/**
	 * 地图中心附近的地点，直接返回列表
	 */
	public List<UserPoi> getPoiList(Map<String, Object> pars);
	

}

package com.briverel.hessian;

import com.briverel.api.model.CarRating;
import com.briverel.api.model.RequestResult;

/**
 * Both add methods take a CarRating, which is serialized whole for the call.
 */
public interface IRatingAPI {

	/**
	 * 添加评价
	 * @param rating
	 * @return
	 */
	public RequestResult addCarRating(CarRating rating);

	/**
	 * 查询评论
	 * @param mobile
	 * @return
	 */
	public RequestResult getCarRating(String mobile,int line_id);

	/**
	 * 乘客评论
	 * @param rating
	 * @return
	 */
	public RequestResult addPsgEvaluate(CarRating rating);

	/**
	 * 查询乘客评论
	 * @param mobile
	 * @return
	 */
	public RequestResult getPsgEvaluate(String mobile, int id);
}

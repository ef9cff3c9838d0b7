/*
 * Forwards driver and passenger rating calls to the remote service at hessianUrl plus "rating"
 * through a MyHessianFactory proxy. Each call gets that factory's cookie, retry and relogin
 * handling, and failures come back as a result with code 4000 rather than an exception.
 */
package com.briverel.hessian;

import com.briverel.api.model.CarRating;
import com.briverel.api.model.RequestResult;
import com.briverel.utils.LocalPrefs;

public class RatingApi {
    MyHessianFactory factory;
    IRatingAPI api;

    public RatingApi() {
        String url = LocalPrefs.hessianUrl + "rating";
        factory = new MyHessianFactory();
        try {
            // A failed proxy creation is only printed, leaving api null.
            api = (IRatingAPI) factory.create(IRatingAPI.class, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加车主评价
     * 
     * @param carRating
     * @return
     */
    public RequestResult addCarRating(CarRating carRating) {
        return api.addCarRating(carRating);
    }

    /**
     * 获取车主评价列表
     * 
     * @param userId
     * @param page
     * @return
     */
    public RequestResult getCarRating(String userId, int page) {
        return api.getCarRating(userId, page);
    }

    /**
     * 乘客评价
     * 
     * @param carRating
     * @return
     */
    public RequestResult addPsgEvaluate(CarRating carRating) {
        return api.addPsgEvaluate(carRating);
    }

    /**
     * 获取乘客评价信息
     * 
     * @param userId
     * @param page
     * @return
     */
    public RequestResult getPsgEvaluate(String userId, int page) {
        return api.getPsgEvaluate(userId, page);
    }
}

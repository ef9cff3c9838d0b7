/*
 * Remote interface for gift events, lucky draws, prize logs, coupons and app recommendations,
 * proxied by BusinessApi. Each method returns the server's RequestResult.
 */
package com.briverel.hessian;

import com.briverel.api.model.RequestResult;

public interface IBusinessAPI {
    public RequestResult getGiftEventNew(String param1,String param2);
    public RequestResult getGiftItem(String param1, int param2);
    public RequestResult getMyGiftEvents(String param1);
    public RequestResult getGiftEventById(String param1, int param2);
    public RequestResult luckyDraw(String param1);
    public RequestResult getPrizeLog(String param1, int param2);
    public RequestResult getCouponItem(String param1, int param2);
    public RequestResult getNewPrizeLog();
    public RequestResult updPrizeImg();
    public RequestResult getAppRecommend();
}

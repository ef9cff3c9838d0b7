/*
 * Wraps the remote pay service at hessianUrl plus "pay". The constructor builds a MyHessianFactory
 * proxy, and each method forwards to it, so calls share that factory's cookie, retry and relogin
 * handling.
 */
package com.briverel.hessian;

import com.briverel.api.model.PayInfo;
import com.briverel.api.model.RequestResult;
import com.briverel.utils.DES;
import com.briverel.utils.LocalPrefs;

import java.util.Map;

public class PayApi {
    MyHessianFactory factory;
    IPayAPI api;

    public PayApi() {        
        String url = LocalPrefs.hessianUrl + "pay";
        factory = new MyHessianFactory();        
        try {
            // If creation fails, the error is printed and api stays null.
            api = (IPayAPI) factory.create(IPayAPI.class, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Returns -1.0 if the call throws.
     */
    public Double getCarbonCard(String userId) {
        Double ret = -1.0;
        try {
            ret = api.getCarbonCard(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public RequestResult isPayInfo(String userId) {
        return api.isPayInfo(userId);
    }

    public RequestResult updPayInfo(PayInfo pay_Info) {
        return api.updPayInfo(pay_Info);
    }

    public RequestResult updPayPsw(PayInfo pay_info) {
        return api.updPayPsw(pay_info);
    }

    /**
     * Account and holder name are DES-encrypted before sending; userId is sent as given.
     */
    public RequestResult updAlipay(String userId, String alipay, String alipay_name) {
        alipay = DES.encrypt(alipay);
        alipay_name = DES.encrypt(alipay_name);
        return api.updAlipay(userId, alipay, alipay_name);
    }

    public RequestResult addWithdrawal(Map<String, Object> obj) {
        return api.addWithdrawal(obj);
    }

    public RequestResult isPayPsw(String userId) {
        return api.isPayPsw(userId);
    }

    public RequestResult getAliPayInfo() {
        return api.getAliPayInfo();
    }
}

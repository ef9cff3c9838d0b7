/*
 * Wraps the public remote service at hessianUrl plus "public", used for login, registration,
 * verification codes, version checks and similar calls. Login and registration methods clear the
 * shared session cookie first, so the request carries none. They DES-encrypt phone and password
 * where shown, append HessianUtils.getClientInfo(), and return null if the call throws. Slow calls
 * raise the factory's 30 s read timeout to 50 s for the call. MyHessianFactory's relogin step
 * calls loginImsi itself.
 */
package com.briverel.hessian;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briverel.App;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.User;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.DES;
import com.briverel.utils.LocalPrefs;

public class PublicApi {
    MyHessianFactory factory;
    IPublicAPI api;

    /**
     * If creation fails, the error is printed and api stays null.
     */
    public PublicApi() {
        String url = LocalPrefs.hessianUrl + "public";
        factory = new MyHessianFactory();
        try {
            api = (IPublicAPI) factory.create(IPublicAPI.class, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录
     * 
     * @param phone
     * @param password
     * @param imsi
     * @return
     */
    public RequestResult loginImsi(String phone, String password, String imsi) {
        // With the cookie cleared, this request goes without the old Cookie header, and the
        // reply's Set-Cookie becomes the new shared session.
        MyHessianFactory.clearCookieCache();
        RequestResult result = null;
        try {
            result = api.loginImsi(DES.encrypt(phone), DES.encrypt(password), imsi, HessianUtils.getClientInfo());
            // A null result throws here, and the method then returns null.
            System.out.println(result.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取验证码
     * 
     * @param phone
     * @return
     */
    public RequestResult getVerifyCode(String phone) {
        // The read timeout is 50 s for this call and is set back to the constructor's 30 s
        // afterwards.
        factory.setReadTimeout(50 * 1000);
        RequestResult result = api.getVerifyCode(phone);
        factory.setReadTimeout(30 * 1000);
        return result;
    }

    /**
     * 新版注册
     * 
     * @param password
     * @param phone
     * @param smsCode
     * @return
     */
    public RequestResult regUserImsi(String password, String phone, String smsCode, String Imsi) {
        MyHessianFactory.clearCookieCache();
        RequestResult result = null;
        try {
            // The encrypted password is passed before the phone here, the reverse of regUser's
            // order.
            result = api.regUserImsi(DES.encrypt(password), DES.encrypt(phone), smsCode, Imsi,
                    HessianUtils.getClientInfo());
            System.out.println(result.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 注册
     * 
     * @param phone
     * @param password
     * @param nickName
     * @param smsCode
     * @return
     */
    public RequestResult regUser(String phone, String password, String nickName, String smsCode, String Imsi) {
        MyHessianFactory.clearCookieCache();
        RequestResult result = null;
        try {
            result = api.regUser(DES.encrypt(phone), DES.encrypt(password), nickName, smsCode, Imsi,
                    HessianUtils.getClientInfo());
            System.out.println(result.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取版本信息
     * 
     * @return
     */
    public RequestResult getVersion() {

        String curVersionName = CommonUtils.getAppVersionName(App.getContext());
        // A fixed client tag is sent along with the installed version name.
        String client = "dpc";

        return api.getVersion(curVersionName, client);
    }

    /**
     * 获取线路
     * 
     * @return
     */
    public RequestResult getCarLine(String date) {
        return api.getCarLine(date);
    }

    /**
     * IMSI注册查询
     * 
     * @param Imsi
     * @return
     */
    public RequestResult checkImsi(String Imsi) {
        return api.checkImsi(Imsi, HessianUtils.getClientInfo());
    }

    /**
     * 获取注册用调度手机号
     * 
     * @return
     */
    public RequestResult getRegPhone() {
        RequestResult ret = api.getRegPhone();
        return ret;
    }

    /**
     * IMSI自动客户端注册结果
     * 
     * @return
     */
    public RequestResult getAutoRegResult(String requestToken) {
        // The read timeout is 50 s for this call and 30 s again afterwards, as in getVerifyCode.
        factory.setReadTimeout(50 * 1000);
        RequestResult ret = api.getAutoRegResult(HessianUtils.getClientInfo(), requestToken);
        factory.setReadTimeout(30 * 1000);
        return ret;
    }

    /**
     * 获取他人头像
     * 
     * @param phone
     * @return
     */
    public Bitmap getHead(String phone) {
        // Decodes the result's "file" bytes into a Bitmap. Returns null when the result isn't
        // correct, when the bytes can't be decoded, or when decoding throws.
        RequestResult result = api.getHead(phone);
        if (result.isCorrect()) {
            byte[] images = (byte[]) result.getObj("file");
            try {
                return BitmapFactory.decodeByteArray(images, 0, images.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 增加客户端错误
     * 
     * @param type
     * @param desc
     * @param detail
     * @return
     */
    public RequestResult addClientError(String type, String desc, String detail, int peopleCounts) {
        RequestResult ret = api.addClientError(type, desc, detail, peopleCounts);
        return ret;
    }
    
   
    
    public RequestResult addPoint(String userId) {
        return api.addPoint(userId);
    }
    
    
    /**
     * Phone and code are sent as given, without the DES step that loginImsi applies.
     */
    public RequestResult verifyCodeAuth(String phone,String smsCode){
        return api.verifyCodeAuth(phone, smsCode);
    }

    /**
     * Phone and password are sent as given, without the DES step that loginImsi applies.
     */
    public RequestResult resetPassword(String phone, String password){        
        return api.resetPassword(phone, password);
    }
    
    
    /**
     * Clears the cookie like the other registration calls, but sends the User object as given,
     * with nothing encrypted here.
     */
    public RequestResult regUserSex(User user, String smsCode) {
        MyHessianFactory.clearCookieCache();
        RequestResult result = null;
        try {
            result = api.regUserSex(user, smsCode, HessianUtils.getClientInfo());
            System.out.println(result.getMsg());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public RequestResult getUserPhone(String userId){
        return api.getUserPhone(userId);
    }

}

/*
 * Forwards user, car-owner, location, reward and feedback calls to the remote service at
 * hessianUrl plus "user". Each method passes its arguments straight to the proxy built in the
 * constructor, so every call goes through MyHessianFactory's handler. That handler sends the
 * shared session cookie, retries some failures, and on code 4006 or a "no login" error logs in
 * again with the stored credentials and repeats the call once. Failures normally come back as a
 * RequestResult with code 4000 and a message, not as an exception. Only uploadHead and
 * uploadCarPic change the factory's read timeout.
 */
package com.briverel.hessian;

import android.graphics.Bitmap;

import com.briverel.api.model.CarOwner;
import com.briverel.api.model.CarownerInfoDetail;
import com.briverel.api.model.RequestResult;
import com.briverel.api.model.SMSInvite;
import com.briverel.api.model.SNSShare;
import com.briverel.api.model.UserInfoDetail;
import com.briverel.utils.ImageUtils;
import com.briverel.utils.LocalPrefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserApi {
    /**
     * The factory is kept so the upload methods can change its read timeout; api is the proxy that
     * every call goes through.
     */
    MyHessianFactory factory;
    IUserAPI api;

    public UserApi() {
        String url = LocalPrefs.hessianUrl + "user";
        factory = new MyHessianFactory();
        try {
            // If creation fails, the error is printed and api stays null.
            api = (IUserAPI) factory.create(IUserAPI.class, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 根据类型获取常跑线路信息列表
     */
    public RequestResult getModule(String userId) {
        // The server's result is returned untouched; any code other than 4006 reaches the caller
        // as sent.
        return api.getModule(userId);
    }
    
    /**
     * 删除常跑线路
     */
    public RequestResult delModule(String userId, List<Integer> ids) {
        // ids is sent as given, with no check for null or empty here.
        return api.delModule(userId, ids);
    }
    
    /**
     * 添加常发布线路
     */
    public RequestResult addModule(String orderNum, List<Integer> moduleids) {
        return api.addModule(orderNum, moduleids);
    }

    /**
     * 上传头像
     */
    public RequestResult uploadHead(String orderNum, Bitmap head) {
        // The upload gets 120 s to read the reply, then the timeout goes back to 30 s for later
        // calls on this factory.
        factory.setReadTimeout(120 * 1000);
        
        // The bitmap is compressed to PNG by ImageUtils.compressBitmapToLimit, with a limit
        // argument of 100, before sending.
        byte[] bytes = ImageUtils.compressBitmapToLimit(head, Bitmap.CompressFormat.PNG, 100);
        RequestResult ret = api.uploadHead(orderNum, bytes);
        
        factory.setReadTimeout(30 * 1000);
        return ret;
    }

    /**
     * 上传车主信息
     * 
     * @return
     */
    public RequestResult upLoadUserProfile(String userId, HashMap<String, Object> profileInfo) {
        return api.upLoadUserProfile(userId, profileInfo);
    }

    /**
     * 获取Profile两条信息
     * 
     * @return
     */
    public RequestResult getUserProfile(String carowner_code) {
        return api.getUserProfile(carowner_code);
    }

    /**
     * 修改个人基本信息
     * 
     * @param userInfoDetail
     * @return
     */
    public RequestResult updateUserInfoDetail(String userId, UserInfoDetail UserInfoDetail) {
        return api.updateUserInfoDetail(userId, UserInfoDetail);
    }

    /**
     * 获取个人基本信息
     * 
     * @param userId
     * @return
     */
    public RequestResult getUserInfoDetail(String userId) {
        return api.getUserInfoDetail(userId);
    }

    /**
     * 新版用户信息查询
     * 
     * @param userId
     * @return
     */
    public RequestResult getUserInfoAll(String userId) {
        return api.getUserInfoAll(userId);
    }

    /**
     * 获取车主基本信息
     * 
     * @param userId
     * @return
     */
    public RequestResult getCarownerInfoDetail(String userId) {
        return api.getCarownerInfoDetail(userId);
    }

    /**
     * 更新车主基本信息
     * 
     * @param userId
     * @param carownerInfoDetail
     * @return
     */
    public RequestResult updateCarownerInfoDetail(String userId, CarownerInfoDetail carownerInfoDetail) {
        // The detail object is forwarded whole, with userId as a separate argument.
        return api.updateCarownerInfoDetail(userId, carownerInfoDetail);
    }

    /**
     * 获取自己发布信息被人看，客户端轮询
     * 
     * @param userId
     * @param publicTime
     * @return
     */
    public RequestResult getNotify(String userId, long publicTime) {
        // Each poll is a full remote call through the retry and relogin handler, so a 4006 reply
        // during polling triggers a login.
        return api.getNotify(userId, publicTime);
    }

    /**
     * 支付宝回调结果告知服务器
     * 
     * @param userId
     * @param result
     * @param sign
     * @param telType
     * @return
     */
    public RequestResult doubleCallback(String userId, String result, String sign, int telType) {
        // result and sign are forwarded as received, with no checks here.
        return api.doubleCallback(userId, result, sign, telType);
    }

    /**
     * 保存经纬度信息
     * 
     * @param userId
     * @param userInfo
     * @return
     */
    public RequestResult updUser(String userId, Map<String, Object> userInfo) {
        return api.updUser(userId, userInfo);
    }

    /**
     * 获取附近的有车的车主
     * 
     * @param userId
     * @param userInfo
     * @return
     */
    public RequestResult getNearUser(String userId, Map<String, Object> userInfo) {
        // The map is built by the caller and sent unchanged.
        return api.getNearUser(userId, userInfo);
    }

    /**
     * 上传车照
     * 
     * @param userId
     * @param head
     * @param id
     * @return
     */
    public RequestResult uploadCarPic(String userId, byte[] head, int id) {
        // Same timeout handling as uploadHead, but the bytes are sent as given with no
        // compression.
        factory.setReadTimeout(120 * 1000);
        
        RequestResult ret = api.uploadCarPic(userId, head, id);
        
        factory.setReadTimeout(30 * 1000);
        return ret;   
    }

    /**
     * 上传个人车主信息
     * 
     * @return
     */
    public RequestResult updCarowner(CarOwner carowner) {
        // Sends the CarOwner as given, with no validation here.
        return api.updCarowner(carowner);
    }

    /**
     * 获取个人车主信息
     * 
     * @param userId
     * @return
     */
    public RequestResult getCarowner(String userId) {
        return api.getCarowner(userId);
    }

    /**
     * 获取司机信息
     * 
     * @param userId
     * @return
     */
    public RequestResult getDrivers(String userId) {
        return api.getDrivers(userId);
    }

    /**
     * 车主历史
     * 
     * @param userId
     * @return
     */
    public RequestResult getUserStatistic(String userId) {
        return api.getUserStatistic(userId);
    }

    /**
     * 获取车照
     * 
     * @param userId
     * @return
     */
    public RequestResult getCarPhoto(String userId) {
        // The result is returned as is; no image decoding happens here, unlike PublicApi.getHead.
        return api.getCarPhoto(userId);
    }

    /**
     * @param userId
     * @param content
     * @param contact
     * @return
     */
    public RequestResult userFeedbacks(String userId, String content, String contact) {
        return api.userFeedbacks(userId, content, contact);
    }

    /**
     * 查询有车车主根据姓名，手机号
     * 
     * @param paramsMap
     * @return
     */
    public RequestResult searchUser(Map<String, Object> paramsMap) {
        return api.searchUser(paramsMap);
    }

    /**
     * 添加支付宝账户信息
     * 
     * @param userId
     * @param alipay
     * @param alipay_name
     * @return
     */
    public RequestResult aliPay(String userId, String alipay, String alipay_name) {
        // Unlike PayApi.updAlipay, account and name are sent here without DES encryption.
        return api.aliPay(userId, alipay, alipay_name);
    }

    /**
     * 获取消费记录
     * 
     * @param userId
     * @param start_day
     * @param end_day
     * @param form
     *            支付方式 1=加油卡、2=现金、3=现金加油卡
     * @return
     */
    public RequestResult getConsumeDetail(String userId, String start_day, String end_day, Integer form) {
        // form is a boxed Integer, so null passes through as null; the values 1 to 3 match
        // ServerEnum's PAY_FORM constants.
        return api.getConsumeDetail(userId, start_day, end_day, form);
    }

    /**
     * 获取兑换明细
     * 
     * @param userId
     * @return
     */
    public RequestResult getWithdrawalDetail(String userId) {
        return api.getWithdrawalDetail(userId);
    }

    /**
     * 联系服务人员
     * 
     * @param userId
     * @param phone
     * @return
     */
    public RequestResult callContactStaff(String userId, String phone) {
        // phone is sent as given, without the DES step PublicApi uses for login.
        return api.callContactStaff(userId, phone);
    }

    /**
     * 接受分享
     * 
     * @param paramsMap
     * @return
     */
    public RequestResult addClickRecord(Map<String, Object> paramsMap) {
        return api.addClickRecord(paramsMap);
    }

    /**
     * 获取用户证件认证状态
     * 
     * @param fromUser
     * @return
     */
    public RequestResult getUserAuthState(String fromUser) {
        return api.getUserAuthState(fromUser);
    }

    /**
     * 获取同程数
     * 
     * @param fromUser
     * @return
     */
    public RequestResult getOnceFriend(String fromUser) {
        return api.getOnceFriend(fromUser);
    }

    /**
     * 添加通知信息
     * 
     * @return
     */
    public RequestResult addInviteNotify(String fromUser, String toUser, List<String> phoneNumber) {
        // Duplicates or an empty phoneNumber list are sent to the server unchanged.
        return api.addInviteNotify(fromUser, toUser, phoneNumber);
    }

    /**
     * 登陆后点击邀请按钮，统计每日次数
     * 
     * @param fromUser
     * @param smsInvite
     * @return
     */
    public RequestResult addSMSInvite(String fromUser, SMSInvite smsInvite) {
        return api.addSMSInvite(fromUser, smsInvite);
    }

    /**
     * 当前位置网点
     * 
     * @param userId
     * @param userInfo
     * @return
     */
    public RequestResult getNearBusinessLoc(String userId, Map<String, Object> userInfo) {
        // The map is built by the caller and sent unchanged, as in getNearUser.
        return api.getNearBusinessLoc(userId, userInfo);
    }

    /**
     * 搜索全部网点信息
     * 
     * @return
     */
    public RequestResult getAllBusinessLoc(String userId) {
        return api.getAllBusinessLoc(userId);
    }

    /**
     * 点击APP
     * 
     * @param userId
     * @return
     */
    public RequestResult getInsured(String userId) {
        return api.getInsured(userId);
    }

    /**
     * 增加分享记录
     * 
     * @return
     */
    public RequestResult addSnsShare(SNSShare snsShare) {
        return api.addSnsShare(snsShare);
    }

    /**
     * 修改奖证分享状态为成功
     * 
     * @return
     */
    public RequestResult updSnsShareState(SNSShare snsShare) {
        return api.updSnsShareState(snsShare);
    }

    /**
     * 用户获取当前的总积分
     * 
     * @return
     */
    public RequestResult getUserPoint(String userId) {
        return api.getUserPoint(userId);
    }

    /**
     * 用户签到
     * 
     * @return
     */
    public RequestResult signIn(String userId) {
        return api.signIn(userId);
    }

    /**
     * 分页获取用户任务记录
     * 
     * @return
     */
    public RequestResult getUserTask(String userId, int page, int taskType) {
        // page and taskType pass through unchanged, with no range check here.
        return api.getUserTask(userId, page, taskType);
    }

    /**
     * 判断用户当前是否已经签到
     * 
     * @return
     */
    public RequestResult isSigIn(String userId) {
        return api.isSigIn(userId);
    }

    /**
     * 当天第一次邀请或第一次分享得话调用
     * 
     * @return
     */
    public RequestResult inviteCallback(String userId) {
        return api.inviteCallback(userId);
    }

    /**
     * 手机认证提交
     * 
     * @param userId
     * @param phone
     * @param smsCode
     * @return
     */
    public RequestResult phoneAuth(String userId, String phone, String smsCode) {
        return api.phoneAuth(userId, phone, smsCode);
    }

    /**
     * 获取用户意见反馈
     * 
     * @return
     */
    public RequestResult getMyFeedbacks(String userId) {
        return api.getMyFeedbacks(userId);
    }

    /**
     * 呼叫中心电话
     * 
     * @return
     */
    public RequestResult getCallServer() {
        // Takes no user id, but still carries the shared session cookie.
        return api.getCallServer();
    }

    /**
     * 点击有车车主列表中的投保
     */
    public RequestResult delInsured(String userId) {
        return api.delInsured(userId);
    }

    /**
     * 上传车主认证照片
     * 
     * @param userId
     * @param photo
     * @param pId
     * @return
     */
    public RequestResult uploadAuthPic(String userId, byte[] photo, int pId) {
        // Maps to the remote method uploadPhoto and, unlike uploadHead and uploadCarPic, keeps the
        // default 30 s read timeout.
        return api.uploadPhoto(userId, photo, pId);
    }

    /**
     * 获取车主认证图片
     * 
     * @param userId
     * @return
     */
    public RequestResult getUserAuthData(String userId) {
        // The result is returned as is; any image data in it is not decoded here, unlike
        // PublicApi.getHead.
        return api.getUserAuthData(userId);
    }
}

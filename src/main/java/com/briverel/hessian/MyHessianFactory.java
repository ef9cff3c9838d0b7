/*
 * Builds Hessian client proxies whose calls all go through one handler that carries a session
 * cookie, retries some failed calls, and logs in again when the server reports no session. The
 * cookie is held in a static field shared by every proxy in the process and is mirrored to
 * preferences under the key "cookie", so a new factory picks it up. Responses refresh the cookie
 * and login calls clear it first. The handler's invoke turns exceptions into a result with code
 * 4000 instead of throwing. On code 4006 or a "no login" message it logs in once and repeats the
 * call.
 */
package com.briverel.hessian;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxy;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;
import com.caucho.hessian.io.HessianRemoteObject;
import com.briverel.App;
import com.briverel.api.model.IRequestResult;
import com.briverel.api.model.RequestResult;
import com.briverel.model.User;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.LocalPrefs;
import com.briverel.utils.MyLog;
import com.briverel.utils.PrefsWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MyHessianFactory extends HessianProxyFactory {
    /**
     * Cookie header value in name=value form, shared by all proxies; null until a response sets it
     * or a request loads it from preferences, and null again after clearCookieCache.
     */
    private static String cookieCache;
    /**
     * Per-thread count of consecutive failed attempts for invoke's retry; each thread starts at 0,
     * so one thread's failures don't use up another's retries.
     */
    private static final ThreadLocal<Integer> retryCount = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Overloaded remote methods are enabled, Hessian 2 replies are not requested, and reads time
     * out after 30 s; some wrapper methods raise this timeout around slow calls and set it back to
     * 30 s.
     */
    public MyHessianFactory() {
        this.setOverloadEnabled(true);
        this.setHessian2Reply(false);
        this.setDebug(LocalPrefs.isDebug);
        this.setReadTimeout(30 * 1000);
    }

    /**
     * Swaps in HessianHttpProxy as the invocation handler, so every method on the returned proxy
     * runs its invoke; the proxy implements both the requested interface and HessianRemoteObject.
     */
    @Override
    public Object create(Class api, String url, ClassLoader loader) throws MalformedURLException {
        URL realURL = new URL(url);
        HessianHttpProxy handler = new HessianHttpProxy(this, realURL);
        return Proxy.newProxyInstance(loader,
                (new Class[] { api, HessianRemoteObject.class }),
                handler);
    }

    /**
     * Drops the cookie from memory and preferences, so the next request goes out with no Cookie
     * header until a response sets a new one; preference errors are only printed.
     */
    static public void clearCookieCache() {
        cookieCache = null;
        try {
            PrefsWrapper prefsWrapper = new PrefsWrapper(App.getContext());
            prefsWrapper.remove("cookie");
            prefsWrapper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class HessianHttpProxy extends HessianProxy {
        private static final String COOKIE_SET = "Set-Cookie";

        HessianHttpProxy(HessianProxyFactory factory, URL url) {
            super(url, factory);
        }

        /**
         * Called with each response's connection; tries the lower-case header key first and then
         * the capitalised one, since the key's case in the header map can vary.
         */
        @Override
        protected void parseResponseHeaders(URLConnection conn) {
            String cookieValue = null;
            List<String> cookies = null;
            try {
                if (conn.getHeaderFields() != null) {
                    cookies = conn.getHeaderFields().get(
                            "set-cookie");
                    if (cookies == null) {
                        cookies = conn.getHeaderFields().get(COOKIE_SET);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((cookies != null) && (!cookies.equals(cookieCache))) {
                Iterator<String> it = cookies.iterator();
                if (it.hasNext()) {
                    // Only the first Set-Cookie value and the first cookie parsed from it are
                    // kept, cut down to name=value; for example "SID=abc; Path=/" is stored as
                    // "SID=abc".
                    HttpCookie cookie = HttpCookie.parse(it.next()).get(0);
                    cookieValue = cookie.getName() + "=" + cookie.getValue();
                    cookieCache = cookieValue;
                    PrefsWrapper prefsWrapper;
                    try {
                        prefsWrapper = new PrefsWrapper(App.getContext());
                        prefsWrapper.putString("cookie", cookieCache, true);
                        prefsWrapper.close();
                    } catch (Exception e) {
                        MyLog.logException(this, e);
                    }
                }
            }
        }

        /**
         * Sends the cached cookie; if memory holds none it loads the stored value and caches it,
         * and if neither exists no Cookie header is set.
         */
        @Override
        protected void addRequestHeaders(URLConnection conn) {
            if (cookieCache != null) {
                conn.setRequestProperty("Cookie", cookieCache);
            } else {
                try {
                    PrefsWrapper prefsWrapper = new PrefsWrapper(App.getContext());
                    String cookieStr = prefsWrapper.getString("cookie", true);
                    prefsWrapper.close();
                    if (cookieStr != null) {
                        cookieCache = cookieStr;
                        conn.setRequestProperty("Cookie", cookieCache);
                    }
                } catch (Exception e) {
                    e.printStackTrace();                    
                }
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Starts true so that a ClassCastException, whose catch leaves it unchanged, still
            // leads to the relogin step; every other path sets it explicitly.
            boolean lazyRelogin = true;// 用于未登录状态访问
            Object ret = getErrorResult(method, "服务异常");
            try {
                Object obj = null;
                long startTime = (new Date()).getTime();
                try {
                    obj = super.invoke(proxy, method, args);
                } catch (Exception ee) {
                    ee.printStackTrace();
                    // Worked case: consecutive failures on one thread read counts 0 to 6 and are
                    // retried; the eighth reads 7, skips retrying, and leaves obj null, so an
                    // error result is returned. A retry is also skipped once 10 s have passed
                    // since this attempt began.
                    int count = retryCount.get();
                    retryCount.set(count + 1);
                    if (count < 7 && (new Date().getTime() - startTime) < (10 * 1000)) {
                        // A null message or one containing EPIPE or 500 is retried after 100 ms by
                        // calling invoke again, which starts its own 10 s window but shares the
                        // thread's count. Any other message gets one direct repeat, and an
                        // exception from that repeat goes to the outer catches.
                        if (ee.getMessage() == null || ee.getMessage().contains("EPIPE")
                                                   || ee.getMessage().contains("500")) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception eee) {
                            }
                            return invoke(proxy, method, args);
                        } else {
                            obj = super.invoke(proxy, method, args);
                        }
                    }
                }
                // Cleared whenever control reaches here, so the next call on this thread gets the
                // full retry budget.
                retryCount.set(0);
                // A result object triggers relogin only for code 4006; any other code goes back to
                // the caller as sent.
                if (obj instanceof IRequestResult) {
                    ret = (IRequestResult) obj;
                    if (ret != null && ((IRequestResult) obj).getCode() == 4006)
                        lazyRelogin = true;
                    else
                        lazyRelogin = false;
                } else {
                    // A null value, such as after exhausted retries, becomes the service-error
                    // result.
                    if (obj != null) {
                        ret = obj;
                    } else {
                        ret = getErrorResult(method, "服务异常");
                    }
                    lazyRelogin = false;
                }
            } catch (HessianConnectionException e) {                 
                ret = getErrorResult(method, "网络连接失败，请检查您的网络是否正常");
                lazyRelogin = false;
            } catch (ClassCastException e) {

            } catch (HessianRuntimeException ex) {
                if (ex.getMessage().contains("no login")) {
                    lazyRelogin = true;
                } else {
                    ret = getErrorResult(method, "网络连接失败，请检查您的网络是否正常");
                    lazyRelogin = false;
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null && ex.getMessage().contains("no login")) {
                    lazyRelogin = true;
                } else {
                    ret = getErrorResult(method, "服务异常");
                    lazyRelogin = false;
                }
            }
            // On success the local user is updated from the server's copy and saved, then the call
            // is repeated once through plain HessianProxy, so the repeat gets no retry or relogin.
            // A failed login leaves ret as it was, for example the 4006 result. Empty credentials
            // give an authentication-failure result, and any exception here, including a null
            // login result, gives the service-error result.
            if (lazyRelogin) {
                try {
                    User user = App.getUser();
                    if (user.getUsername().length() > 0 && user.getPassword().length() > 0) {
                        // The login runs through its own proxy of this class; loginImsi clears the
                        // cookie first, and the Set-Cookie from the login reply lands in the
                        // shared cache that the repeated call then sends.
                        RequestResult res = new PublicApi().loginImsi(user.getUsername(), user.getPassword(),
                                CommonUtils.getDeviceUniqueId(App.getContext()));
                        if (res.isCorrect()) {
                            com.briverel.api.model.User apiUser = (com.briverel.api.model.User) res.getObj("user");
                            user.setUsername(apiUser.getUsername());
                            user.setRole(apiUser.getRole());
                            user.setNickname(apiUser.getNickname());
                            user.setPhone(apiUser.getPhone());
                            user.getCity().setCityCode(apiUser.getCityCode());
                            App.setUser(user);
                            App.getUser().saveToPrefs(App.getContext());
                            Object obj1 = super.invoke(proxy, method, args);
                            if (obj1 instanceof IRequestResult) {
                                ret = (IRequestResult) obj1;
                            } else {
                                ret = getErrorResult(method, "认证失败，请重新登录");
                            }
                        }
                    } else
                        ret = getErrorResult(method, "认证失败，请重新登录");
                } catch (Exception e) {
                    ret = getErrorResult(method, "服务异常");
                }
            }
            return ret;
        }

        IRequestResult getErrorResult(Method method, String msg) {
            IRequestResult ret = new RequestResult();
            try {
                ret = new RequestResult();
                if (ret != null) {
                    ret.setCode(4000);
                    ret.setMsg(msg);
                }
            } catch (Exception e) {
            }
            return ret;
        }
    }   
}

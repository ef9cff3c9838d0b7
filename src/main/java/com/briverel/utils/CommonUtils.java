/*
 * Gathers static helpers used across the app: date and duration text with Chinese unit labels, app
 * and device identity lookups, carpool button states chosen by numeric status codes, Baidu
 * geocoding, bitmap and ListView layout tweaks, SMS and phone actions, and regex input checks.
 * Each date helper builds its own SimpleDateFormat, so no formatter is shared between calls. The
 * one piece of shared mutable state is the static searches list: geocodeLineStop appends to it and
 * destroySearches releases and empties it. Several phone and SMS helpers read the current user
 * from App.getUser() and post a click record through UserApi on a background thread before
 * starting an Activity.
 */
package com.briverel.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.briverel.App;
import com.briverel.api.model.LineStop;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserApi;
import com.briverel.ui.LineStopMKSearch;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommonUtils {
    /**
     * An optional +86 or (+86) prefix, then a three-digit mobile prefix (130–139, 145, 147,
     * 150–159 or 180–189) followed by eight digits, as in 13812345678; isMobileNumber requires the
     * whole string to match.
     */
    public final static String mobilePattern = "^((\\+86)|(\\(\\+86\\)))?(((13[0-9]{1})|(14[57]{1})|(15[0-9]{1})|(18[0-9]{1}))+\\d{8})$";
    /**
     * An optional +86 prefix, then either a three-digit area code such as 010, 020–029 or 852
     * (some forms in parentheses) with eight digits, or a four-digit code from 0300 to 0999 with
     * seven or eight digits. A single non-digit separator may appear between the parts, and an
     * optional extension of one to four digits may follow.
     */
    public final static String telephonePattern = "^((\\+86)|(\\(\\+86\\)))?\\D?((((010|020|021|022|023|024|025|026|027|028|029|852)|(\\(010\\)|020|\\(021\\)|\\(022\\)|\\(023\\)|\\(024\\)|\\(025\\)|\\(026\\)|\\(027\\)|\\(028\\)|\\(029\\)|\\(852\\)))\\D?\\d{8}|((0[3-9][0-9]{2})|(\\(0[3-9][0-9]{2}\\)))\\D?\\d{7,8}))(\\D?\\d{1,4})?$";
    /**
     * Surrounding whitespace is allowed. The local part is word characters with optional single
     * dots and hyphens. The domain is alphanumeric labels joined by '-' or '.', ending in a
     * letters-only top-level label.
     */
    public final static String email = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
    /**
     * Either 2–7 CJK ideographs from U+4E00 to U+9FA5, or 3–10 Latin letters; isChineseName
     * applies it with Pattern.matches, so the whole string must fit one branch.
     */
    public final static String name = "(([\u4e00-\u9fa5]{2,7})|([a-zA-Z]{3,10}))";

    static GeoPoint geoPoint = null;

    /**
     * Formats the current moment with the device's default time zone and locale as a zero-padded
     * year-month-day string.
     */
    public static String getTodayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String uploadDate = sdf.format(new Date());

        return uploadDate;
    }

    /**
     * Returns null instead of throwing when the text does not start with a valid yyyy-MM-dd date,
     * so callers must null-check. DateFormat.parse reads from the start and may ignore trailing
     * text.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Same contract as parseDate with a seconds-precision pattern: an unparseable prefix gives
     * null after printing the stack trace.
     */
    public static Date parseDateTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * This method and the format helpers after it differ only in pattern. Each builds a fresh
     * formatter per call, because SimpleDateFormat instances are not thread-safe and none is
     * shared here.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = sdf.format(date);

        return result;
    }

    public static String formatDateMinute(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = sdf.format(date);

        return result;
    }

    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String result = sdf.format(date);

        return result;
    }

    public static String formatMonthDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String result = sdf.format(date);

        return result;
    }

    /**
     * The non-letter characters 月 and 日 are copied as literals by SimpleDateFormat, so March 5
     * renders as "03月05日".
     */
    public static String formatChineseMonthDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        String result = sdf.format(date);

        return result;
    }

    /**
     * Takes epoch milliseconds and shows only the 24-hour clock time in the default time zone.
     */
    public static String formatHourMinute(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String result = sdf.format(new Date(date));

        return result;
    }

    public static String formatResearchTime(long date) {
        return formatDateTime(new Date(date));
    }

    /**
     * Seeds the result with values[0], so an empty array throws ArrayIndexOutOfBoundsException.
     * Each element is unboxed in the loop, so a null entry throws NullPointerException.
     */
    public static double max(Double[] values) {
        double max = values[0];
        for (double v : values) {
            double tempv = v;
            // Keeps the current maximum unless the new value is strictly larger, so ties and
            // incomparable values leave it unchanged.
            if (!(max < tempv)) {
                tempv = max;
            }
            max = tempv;
        }

        return max;
    }

    /**
     * Splits a second count into days, hours, minutes and seconds by repeated subtraction. When
     * days is positive it returns only days plus hours; otherwise it returns hours plus minutes,
     * and leftover seconds only decide the minute fallback. Trace: 90061 gives 1 day, 1 hour, 1
     * minute, 1 second, so the result is "1天1小时". An input of 3600 gives "1小时0分钟".
     */
    public static String formatDuration(long secs) {
        long days = secs / 3600 / 24;
        long hours = (secs - 3600 * 24 * days) / 3600;
        long minutes = (secs - 3600 * 24 * days - hours * 3600) / 60;
        long seconds = secs - 3600 * 24 * days - hours * 3600 - minutes * 60;

        String dDaysString = "";
        String dHoursString = "";
        String dMinutesString = "";
        String dSecondString = "";

        if (days > 0) {
            hours = hours % 24;
            dDaysString = days + "天";
        }
        if (hours > 0)
            dHoursString = hours + "小时";
        if (minutes > 0)
            dMinutesString = minutes + "分钟";
        if (seconds > 0)
            dSecondString = seconds + "秒";

        // With no whole minutes, a nonzero seconds remainder rounds up to "1分钟" and zero shows
        // "0分钟", so the hours-and-minutes result is never empty. For example, 45 gives "1分钟", and
        // 0 or a negative count gives "0分钟".
        if (dMinutesString.length() == 0)
            if (dSecondString.length() == 0)
                dMinutesString = "0分钟";
            else
                dMinutesString = "1分钟";

        return (dDaysString.length() > 0) ? (dDaysString + dHoursString)
                : (dHoursString + dMinutesString);
    }

    /**
     * Turns an epoch-millisecond timestamp into a relative Chinese label, measured in elapsed
     * 24-hour windows rather than calendar days. Something 25 hours old is 昨天 even if it fell on
     * an earlier calendar date.
     */
    public static String formatTimeAgo(long date) {
        String timerString = "0";
        SimpleDateFormat sdf;

        try {
            Date curDate = new Date();
            // Holds a millisecond difference. Dividing by 1000 and then by 60 gives whole minutes,
            // truncated toward zero.
            long seconds = curDate.getTime() - date;
            long mins = seconds / 1000 / 60;

            // The branches check ranges in this order: under 60 minutes, under 1440, under 2880,
            // under 4320, then 4320 and above. For example, 150 minutes gives 150/60 = 2, so the
            // result is "2小时前".
            if (mins < 60)
                timerString = String.valueOf(mins) + "分钟前";
            else if (mins >= 60 && mins < 60 * 24) {
                timerString = String.valueOf(mins / 60) + "小时前";
            } else if (mins >= 1440 && mins < 1440 * 2) {
                timerString = "昨天";
            } else if (mins >= 2880 && mins < 2880 + 1440) {
                timerString = "前天";
            } else if (mins >= 4320) {
                // From three days on, only the month and day of the timestamp are shown, with no
                // year, for example "3月05日".
                sdf = new SimpleDateFormat("M月dd日");
                timerString = sdf.format(new Date(date));
            } else {
                timerString = String.valueOf((mins / 60 / 24)) + "天前";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timerString;
    }

    /**
     * Uses the same minute thresholds as formatTimeAgo but always shows a clock time. Under 24
     * hours it gives plain HH:mm; then the labels "昨天 HH:mm" and "前天 HH:mm"; then month, day and
     * time. SimpleDateFormat copies the Chinese characters and the space as literals because only
     * ASCII letters are pattern symbols.
     */
    public static String formatTimeAgoWithClock(long date) {
        String timerString = "0";
        SimpleDateFormat sdf;

        try {
            Date curDate = new Date();
            long seconds = curDate.getTime() - date;
            long mins = seconds / 1000 / 60;

            if (mins < 60 * 24) {
                sdf = new SimpleDateFormat("HH:mm");
                timerString = sdf.format(new Date(date));
            } else if (mins >= 1440 && mins < 1440 * 2) {
                sdf = new SimpleDateFormat("昨天 HH:mm");
                timerString = sdf.format(new Date(date));
            } else if (mins >= 2880 && mins < 2880 + 1440) {
                sdf = new SimpleDateFormat("前天 HH:mm");
                timerString = sdf.format(new Date(date));
            } else if (mins >= 4320) {
                sdf = new SimpleDateFormat("M月dd日 HH:mm");
                timerString = sdf.format(new Date(date));
            } else {
                timerString = String.valueOf((mins / 60 / 24)) + "天前";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timerString;
    }

    /**
     * Renders a second count as zero-padded minutes, prefixed by zero-padded hours only when at
     * least one full hour is present; seconds do not appear in the result. Trace: 3725 gives 1
     * hour and 2 minutes, so "01:02"; 59 gives "00".
     */
    public static String formatHoursMinutes(long secs) {
        long hours = secs / 3600;
        long minutes = (secs - hours * 3600) / 60;
        long seconds = secs - 3600 * hours - minutes * 60;

        String dHoursString = "";
        String dMinutesString = "";
        String dSecondString = "";

        if (hours > 0)
            dHoursString = String.format("%02.0f:", (float) hours);
        dMinutesString = String.format("%02.0f", (float) minutes);
        if (seconds > 0)
            dSecondString = seconds + "秒";

        return dHoursString + dMinutesString;
    }

    public static String formatDateMillis(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String result = sdf.format(new Date(millis));
        return result;
    }

    /**
     * Returns an empty string when the text does not parse. Otherwise it takes the full weekday
     * name for the default locale and maps each 星期X to the short form 周X. Under a non-Chinese
     * default locale nothing matches, and the locale's own name, such as "Monday", is returned as
     * is.
     */
    public static String getChineseWeekday(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d == null)
            return "";
        sdf = new SimpleDateFormat("EEEE");
        String result = sdf.format(d);

        if (result.equals("星期一"))
            result = "周一";
        else if (result.equals("星期二"))
            result = "周二";
        else if (result.endsWith("星期三"))
            result = "周三";
        else if (result.equals("星期四"))
            result = "周四";
        else if (result.endsWith("星期五"))
            result = "周五";
        else if (result.equals("星期六"))
            result = "周六";
        else if (result.endsWith("星期日"))
            result = "周日";

        return result;
    }

    /**
     * Values from 1 to 999 are shown in metres. Everything else, including zero and negatives, is
     * shown in kilometres with two decimals: 1500 gives "1.50千米" and 0 gives "0.00千米".
     */
    public static String formatDistance(int distance) {
        String distStr = "";
        if (distance > 0 && distance < 1000) {
            distStr = distance + "米";
        } else {
            distStr = String.format("%.2f千米", (float) distance / 1000);
        }
        return distStr;
    }

    /** A fare in fen, shown in yuan: 325 gives "3.25". */
    public static String formatFare(int fen) {
        return String.format("%.2f", (float) fen / 100);
    }

    /**
     * Only NameNotFoundException is caught; in that case the empty-string default is returned.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Reads the SIM serial and retries up to five more times at 200 ms intervals, about one second
     * at most, while it is null. The ii++ < 5 test lets ii values 0 through 4 each trigger one
     * retry.
     */
    public static String getDeviceUniqueId(Context context) {
        String sim2 = null;

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            sim2 = tm.getSimSerialNumber();
            int ii = 0;
            while (ii++ < 5 && sim2 == null) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }

                sim2 = tm.getSimSerialNumber();
            }

            // A missing serial, or one shorter than 18 characters, is replaced by the IMEI joined
            // with the Wi-Fi MAC address with colons removed. Any exception in the outer block,
            // such as a denied permission, makes the method return null.
            if (sim2 == null || sim2.length() < 18) {
                String imei = tm.getDeviceId();
                WifiManager wm = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                WifiInfo wi = wm.getConnectionInfo();
                String mac = null;

                try {
                    mac = wi.getMacAddress().replace(":", "");

                    if (mac == null)
                        mac = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sim2 = imei + mac;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sim2 = null;
        }

        return sim2;
    }

    /**
     * Unlike getDeviceUniqueId, this never consults the SIM and never returns null. The key is the
     * IMEI followed by the colon-free MAC address, and the literal "error" is substituted when
     * nothing was built.
     */
    public static String getDeviceKey(Context context) {
        String key = null;

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String imei = tm.getDeviceId();
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo wi = wm.getConnectionInfo();
            String mac = null;

            try {
                mac = wi.getMacAddress().replace(":", "");

                if (mac == null)
                    mac = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            key = imei + mac;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (key == null || key.length() == 0) {
            key = "error";
        }

        return key;
    }

    /**
     * A purely local check with no server round trip. It returns true only when the cached user
     * has both a non-empty username and a non-empty password.
     */
    public static boolean isLoggedIn(Context context) {
        if (App.getUser().getUsername() == null
                || App.getUser().getUsername().length() == 0)
            return false;
        if (App.getUser().getPassword() == null
                || App.getUser().getPassword().length() == 0)
            return false;

        return true;
    }

    /**
     * Sets the passenger-side pair of buttons for status codes 4, 8, 16, 18, 20 and 400. Any other
     * code hides both buttons. Only codes 8 and 18 call setEnabled(true), so a button disabled
     * earlier stays disabled under the other codes. Under code 4 the confirm label is set but the
     * button is hidden, leaving only "取消拼车".
     */
    public static void updateCarpoolButtons(Button confirmBtn, Button cancleBtn, int carpoolStatus) {
        if (carpoolStatus == 4) {
            confirmBtn.setText("等待确认");
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setText("取消拼车");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else if (carpoolStatus == 8) {
            confirmBtn.setText("确认上车");
            confirmBtn.setVisibility(Button.VISIBLE);
            confirmBtn.setEnabled(true);
            cancleBtn.setText("取消拼车");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else if (carpoolStatus == 16) {
            confirmBtn.setText("确认付款");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("申请退款");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else if (carpoolStatus == 18) {
            confirmBtn.setEnabled(true);
            cancleBtn.setEnabled(true);
            confirmBtn.setText("确认付款");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("申请退款");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else if (carpoolStatus == 20) {
            confirmBtn.setText("拼车成功");
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setVisibility(Button.GONE);
        } else if (carpoolStatus == 400) {
            confirmBtn.setText("");
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setText("取消拼车");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else {
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setVisibility(Button.GONE);
        }
    }

    /**
     * Sets the owner-side pair of buttons. Code 4 shows agree and refuse; codes 8 and 400 show
     * contact and remove; code 110 shows confirm and refuse refund. Codes 16, 20 and any unlisted
     * code hide both. Only codes 4 and 8 touch clickability, and enabled state is never changed
     * here.
     */
    public static void updateOwnerButtons(Button confirmBtn, Button cancleBtn, int carpoolStatus) {
        if (carpoolStatus == 4) {
            confirmBtn.setText("同意");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("拒绝");
            cancleBtn.setVisibility(Button.VISIBLE);

            confirmBtn.setClickable(true);
        } else if (carpoolStatus == 8) {
            confirmBtn.setText("联系TA");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("移除");
            cancleBtn.setVisibility(Button.VISIBLE);

            confirmBtn.setClickable(true);
        } else if (carpoolStatus == 16) {
            confirmBtn.setText("确认到站");
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setVisibility(Button.GONE);
        } else if (carpoolStatus == 110) {
            confirmBtn.setText("确认退款");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("拒绝退款");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else if (carpoolStatus == 20) {
            confirmBtn.setText("交易完成");
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setVisibility(Button.GONE);
        } else if (carpoolStatus == 400) {
            confirmBtn.setText("联系TA");
            confirmBtn.setVisibility(Button.VISIBLE);
            cancleBtn.setText("移除");
            cancleBtn.setVisibility(Button.VISIBLE);
        } else {
            confirmBtn.setVisibility(Button.GONE);
            cancleBtn.setVisibility(Button.GONE);
        }
    }

    /**
     * Looks up the city name for the stop's city code in the local ServerDB, closing it straight
     * away, then starts a Baidu geocode of the stop's POI key in that city. The result arrives
     * through the supplied LineStopMKSearch listener. App.getMapManager() must already be set up,
     * because init binds the search to it.
     */
    public static void geocodeLineStop(LineStop lineStop, LineStopMKSearch search) {
        ServerDB serverDb = new ServerDB(App.getContext());
        serverDb.open();
        String cityName = serverDb.getCodeById(lineStop.getCityCode());
        serverDb.close();

        MKSearch mSearch = new MKSearch();
        // Each search is kept in the static list until destroySearches releases it, so the
        // listener stays registered only for as long as the search lives.
        searches.add(mSearch);
        mSearch.init(App.getMapManager(), search);
        mSearch.geocode(lineStop.getBdPOIKey(), cityName);
    }

    /**
     * Accumulates every MKSearch started by geocodeLineStop. It is a plain ArrayList with no
     * locking, shared by all callers.
     */
    static ArrayList<MKSearch> searches = new ArrayList<MKSearch>();

    /**
     * Releases every pending search through the SDK's destory call, then empties the list so later
     * geocodeLineStop calls start from an empty set.
     */
    public static void destroySearches() {
        if (searches != null) {
            for (MKSearch search : searches) {
                search.destory();
            }
            searches.clear();
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves the input untouched; radius is in
     * pixels and used for both axes.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundCornerRadius = radius;

        paint.setAntiAlias(true);
        // Clearing to fully transparent makes the pixels outside the rounded corners stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The grey fill is only a mask: what matters is its full alpha inside the rounded
        // rectangle.
        canvas.drawRoundRect(rectF, roundCornerRadius, roundCornerRadius, paint);

        // With SRC_IN, source pixels are kept only where the mask already has alpha, so the bitmap
        // is clipped to the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return roundedBitmap;
    }

    /**
     * Removes every non-digit run, so "+86 138-1234-5678" becomes "8613812345678".
     */
    public static String digitsOnly(String str) {
        return str.replaceAll("\\D+", "");
    }

    /**
     * Sets the ListView's height to the sum of all its rows plus the dividers between them, so the
     * list lays out at full height instead of scrolling its own content. The adapter must be a
     * BaseAdapter, or the cast throws. Trace: three rows of 100 px with a 2 px divider give 300 +
     * 2 × 2 = 304.
     */
    public static void setListViewHeightByChildren(ListView listView) {
        // 获取ListView对应的Adapter
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView); // 计算子项View的宽高
            // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its natural
            // height regardless of the list's width.
            listItem.measure(0, 0); // 统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + ((listView.getDividerHeight()) * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度 params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Fills the LocalPrefs.geocoderUrl format string with address first and city second, so the
     * template's placeholders must follow that order. It then fetches with a timeout argument of
     * 10000 and expects JSON with status 0 and result.location.lat and lng.
     */
    public static GeoPoint geocodeAddress(String address, String city) {
        String baseUrl = LocalPrefs.geocoderUrl;
        String url = String.format(baseUrl, address, city);

        // -1 is the failure value for both coordinates. A failed lookup therefore yields
        // GeoPoint(-1000000, -1000000), which callers can test for.
        double lng = -1;
        double lat = -1;
        try {
            String s = WebUtils.httpGet(url, 10000);
            JSONObject json = new JSONObject(s);
            if (json.getInt("status") == 0) {
                JSONObject json1 = json.getJSONObject("result");
                if (json1 != null && json1.has("location")) {
                    lat = json1.getJSONObject("location").getDouble("lat");
                    lng = json1.getJSONObject("location").getDouble("lng");
                } else {
                    lat = -1;
                }
            } else {
                lat = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        double lngE6 = lng;
        double latE6 = lat;

        // Converts degrees to the microdegree integers GeoPoint takes, latitude first. Latitude
        // 39.9 and longitude 116.4 become (39900000, 116400000).
        return new GeoPoint((int) (latE6 * 1e6), (int) (lngE6 * 1e6));
    }

    /**
     * Scales dist by 1.5/2000, truncates, and clamps the result to 5–1000. Trace: 10000 gives 7,
     * 2000 gives 1 and is raised to 5, and 2000000 gives 1500 and is cut to 1000.
     */
    public static int calcStepCount(int dist) {
        int count = (int) (dist * 1.5 / 2000);
        if (count < 5)
            count = 5;

        if (count > 1000)
            count = 1000;

        return count;
    }

    /**
     * Splits the text into SMS-sized parts and supplies one sent and one delivered PendingIntent
     * per part. Because every PendingIntent uses the same action and request code 0, getBroadcast
     * returns the same instance each time. A true result only means SmsManager accepted the call
     * without throwing, not that the message was delivered.
     */
    public static boolean sendSms(String phone, String msg, Context context) {
        boolean result = false;

        try {
            Intent deliveredIntent = new Intent("DELIVERED_SMS_ACTION");
            Intent sentIntent = new Intent("SENT_SMS_ACTION");

            SmsManager sManager = SmsManager.getDefault();
            ArrayList<String> msgArray = sManager.divideMessage(msg);

            int size = msgArray.size();
            ArrayList<PendingIntent> sentPendingIntent = new ArrayList<PendingIntent>();
            ArrayList<PendingIntent> deliveredPendingIntent = new ArrayList<PendingIntent>();
            for (int i = 0; i < size; i++) {
                PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
                sentPendingIntent.add(sentPI);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, deliveredIntent,
                        0);
                deliveredPendingIntent.add(deliveredPI);
            }

            // now the message was divided to ArrayList, you can send it with
            // this instruction
            sManager.sendMultipartTextMessage(phone, null, msgArray, sentPendingIntent,
                    deliveredPendingIntent);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This and the two checks below return false for null and otherwise require a whole-string
     * match. Pattern.matches compiles the pattern again on every call.
     */
    public static boolean isMobileNumber(String str) {
        boolean result = false;
        if (str != null)
            result = Pattern.matches(mobilePattern, str);

        return result;
    }

    public static boolean isEmail(String str) {
        boolean result = false;
        if (str != null)
            result = Pattern.matches(email, str);

        return result;
    }

    public static boolean isChineseName(String str) {
        boolean result = false;
        if (str != null)
            result = Pattern.matches(name, str);

        return result;
    }

    /**
     * Unlike the static sendSms, this needs a CommonUtils instance. It passes a single sent and
     * delivered intent for all parts, lets SmsManager exceptions propagate, and returns nothing.
     */
    public void sendSmsParts(Context context, String phone, String msg) {
        // send Sms
        SmsManager sManager = SmsManager.getDefault();
        Intent sentIntent = new Intent("SENT_SMS_ACTION");
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
        ArrayList<PendingIntent> sentPendingIntent = new ArrayList<PendingIntent>();
        sentPendingIntent.add(sentPI);
        Intent deliveredIntent = new Intent("DELIVERED_SMS_ACTION");
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, deliveredIntent, 0);
        ArrayList<PendingIntent> deliveredPendingIntent = new ArrayList<PendingIntent>();
        deliveredPendingIntent.add(deliveredPI);

        // send sms
        ArrayList<String> msgArray = sManager.divideMessage(msg);
        sManager.sendMultipartTextMessage(phone, null, msgArray, sentPendingIntent,
                deliveredPendingIntent);
    }



    /**
     * Inserts a row into the system SMS provider with type 2 (sent) and read 0, so the text
     * appears in the device's sent messages. Failures are logged through MyLog rather than thrown.
     */
    public static void saveSentSms(Context context, String address, String body) {
        try {
            ContentValues values = new ContentValues();

            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            values.put("type", 2);
            values.put("address", address);
            values.put("body", body);
            context.getContentResolver().insert(Uri.parse("content://sms"), values);
        } catch (Exception e) {
            MyLog.logException(context, e);
        }
    }

    /**
     * Starts a fire-and-forget thread that records a type-2 click for the current user and target
     * number. It then opens the dialer with the number filled in at once, without waiting for the
     * record. ACTION_DIAL leaves the user to press call, so no call permission is needed. The
     * surrounding try covers only starting the thread, not errors inside run.
     */
    public static void callPhone(Context context, final String phone) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    UserApi api = new UserApi();
                    Map<String, Object> request = new HashMap<String, Object>();
                    request.put("user", App.getUser().getUsername());
                    request.put("toUser", phone);
                    request.put("type", 2);
                    api.addClickRecord(request);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri uri = Uri.parse("tel:" + phone);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        context.startActivity(it);
    }

    /**
     * Records a type-1 click on a background thread. It then opens the messaging app through the
     * mms-sms MIME type, with the number and a fixed Chinese invitation text filled in for the
     * user to send.
     */
    public static void sendInviteSms(Context context, final String phone) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    UserApi api = new UserApi();
                    Map<String, Object> request = new HashMap<String, Object>();
                    request.put("user", App.getUser().getUsername());
                    request.put("toUser", phone);
                    request.put("type", 1);
                    api.addClickRecord(request);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("address", phone);
        it.putExtra("sms_body",
                "我在示例出行上看到您发布的拼车信息，比较合适我，希望能一起拼车。www.ride-share.example/apk");
        it.setType("vnd.android-dir/mms-sms");
        context.startActivity(it);
    }

    /**
     * Saves the current time under "call_time" before the request. On a background thread it then
     * asks the server for a call-back with the user named as both parties and the target phone.
     * The context is cast to Activity, so it must be one.
     */
    public static void callViaProxy(final Context context, final String phone, ProgressDialogStyle dialog) {
        // 记录起跳时间
        PrefsWrapper.Prefs.putLong("call_time", new Date().getTime());

        new Thread(new Runnable() {
            @Override
            public void run() {
                UserApi api = new UserApi();

                final RequestResult result = api.doubleCallback(App.getUser()
                        .getUsername(), App.getUser().getUsername(), phone, 1);
                // A correct result posts an empty UI task. Otherwise the UI thread decrypts the
                // result's "toPhone" value through DES.decrypt and, when that is non-empty, places
                // the call directly with ACTION_CALL, which needs the CALL_PHONE permission.
                if (result.isCorrect()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // nothing to do
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String str = DES.decrypt("" + result.getObj("toPhone"));
                            if (str.length() > 0) {
                                Intent it = new Intent();
                                it.setAction(Intent.ACTION_CALL);
                                it.setData(Uri.parse("tel:" + str));
                                ((Activity) context).startActivity(it);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads a string from the application's manifest meta-data. Bundle.getString gives null for a
     * missing or non-string key, while an exception, such as an absent meta-data bundle, leaves
     * the empty-string default.
     */
    public static String getMetaData(Context context, String key) {
        String value = "";

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            value = applicationInfo.metaData.getString(key);
        } catch (Exception e) {
            MyLog.logException("getAppMetaData", e);
        }

        return value;
    }

    /**
     * @param root   要在哪个视图下查找
     * @param gTag 查找什么样的视图
     * @return 视图列表
     */

    public static List<View> findViewsByTag(ViewGroup root, String gTag) {
        // Searches depth-first in child order. A child whose tag equals gTag is collected and its
        // own subtree is not searched further, while any other ViewGroup child is searched
        // recursively. The root itself is never tested, and a null root gives an empty list.
        List<View> views = new ArrayList<View>();
        if (root == null)
            return views;

        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child.getTag() != null && child.getTag().equals(gTag)) {
                views.add(child);
            } else if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, gTag));
            }
        }

        return views;
    }

    /**
     * Converts full-width characters to their ASCII forms in a copy of the string. A null argument
     * throws.
     */
    public static String toHalfWidth(String fullwidthString) {
        char[] c = fullwidthString.toCharArray();

        for (int i = 0; i < c.length; i ++) {
            // U+3000, the ideographic space, becomes an ordinary space.
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
                c[i] = (char) (c[i] - 65248);
            }
        }

        String halfwidthString = new String(c);
        return halfwidthString;
    }

    /**
     * Takes the first visible position and the pixel offset of the top child (0 when the list has
     * no children) and reapplies them with setSelectionFromTop, so the next layout pass keeps the
     * same scroll position.
     */
    public static void keepFirstVisibleItem(ListView listView) {
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        listView.setSelectionFromTop(index, top);
    }

    /** 取验证码成功后 120 秒内不能再取：按钮倒计时，结束后恢复 */
    public static void startCodeCountdown(final android.widget.Button codeButton) {
        codeButton.setEnabled(false);
        // Counts down 120000 ms in 1000 ms ticks. Integer division shows whole seconds left, so
        // 119500 ms reads as 119. onFinish re-enables the button and restores its label. Call this
        // on the UI thread, since both callbacks change the button.
        new android.os.CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText("获取验证码");
            }
        }.start();
    }
}

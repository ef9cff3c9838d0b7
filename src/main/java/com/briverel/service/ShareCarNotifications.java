/*
 * Builds and posts the app's status-bar notifications through the system NotificationManager,
 * using one fixed id per kind so that a newer notice of a kind replaces the older one.
 * showNotification dispatches a Notify by its type to the order, carline, assist or gift-event
 * builder, then stores the current time under notify_read_timeline; showMessageNotification
 * handles user messages. Each builder wraps an Intent carrying the notice's JSON or username in a
 * PendingIntent that opens an activity. Separately, initForegroundMethods finds
 * startForeground/stopForeground or setForeground on the Context by reflection, and the compat
 * wrappers invoke whichever was found.
 */
package com.briverel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.Notify;
import com.briverel.api.model.UserMessage;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.PrefsWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCarNotifications
{
    /**
     * Intent actions for the activities opened when a notification is tapped; each builder uses
     * exactly one of them.
     */
    public static final String ACTION_SHARECAR_MESSAGE = "com.briverel.action.message";
    public static final String ACTION_SHARECAR_CARLINE = "com.briverel.action.carline";
    public static final String ACTION_SHARECAR_ADDLINE = "com.briverel.action.addline";
    public static final String ACTION_SHARECAR_ORDER = "com.briverel.action.order";
    public static final String ACTION_NOTIFY_ASSIST = "com.briverel.action.notify_assist";
    public static final String ACTION_GIFT_ENENT_DETAI = "com.briverel.action.gift_event_detail";
    
    private static final String TAG = "Notifications";
    /**
     * Ids passed to NotificationManager.notify. Posting again under the same id replaces the shown
     * notification of that kind instead of adding another.
     */
    public static final int MESSAGE_NOTIF_ID = 1;
    public static final int ORDER_NOTIF_ID = 2;
    public static final int INVITE_NOTIF_ID = 3;
    public static final int SYSTEM_NOTIF_ID = 4;
    public static final int GIFT_EVENT_NOTIF_ID = 5;
    
    /**
     * Cached per kind: created on first use, then rebuilt from itself with recoverBuilder on each
     * later call, so the flags and defaults set at creation carry over.
     */
    private Notification orderNotification;
    private Notification messageNotification;
    private Notification carlineNotification;
    private Notification assistNotification;
    private Notification giftEventNotification;
    
    /**
     * Set by initForegroundMethods. When the Context's class lacks the pair, these are null, which
     * sends the compat wrappers to the setForeground path.
     */
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    public int currentId = -1;
    
    private Method setForegroundMethod;
    /**
     * Parameter type lists for getMethod; a lookup succeeds only if a public method with exactly
     * these types exists.
     */
    static private final Class[] SET_FOREGROUND_SIGNATURE = new Class[] {boolean.class};

    private static final Class[] START_FOREGROUND_SIGNATURE = new Class[] {
        int.class, Notification.class};
    private static final Class[] STOP_FOREGROUND_SIGNATURE = new Class[] {boolean.class};
    private NotificationManager notificationManager;

    /**
     * Argument arrays reused across invoke calls; each wrapper overwrites its slots before
     * invoking.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    private boolean foregroundSupported = false;
    /**
     * Static, so init runs only for the first instance created in the process, not for each
     * instance.
     */
    private static boolean initialized = false;

    private Context context;

    public ShareCarNotifications(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!initialized) {
            init();
            initialized = true;
        }
    }

    /**
     * Reflectively calls method on the context. Errors thrown inside the call and access errors
     * are logged and dropped, so callers get no sign of failure.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(context, args);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Unable to invoke method", e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Unable to invoke method", e);
        }
    }

    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null) {
            // Slot order matches START_FOREGROUND_SIGNATURE: the id first, then the notification.
            startForegroundArgs[0] = Integer.valueOf(id);
            startForegroundArgs[1] = notification;
            invokeMethod(startForegroundMethod, startForegroundArgs);
            return;
        }

        // Fall back on the old API.
        setForegroundArgs[0] = Boolean.TRUE;
        // setForeground(true) posts nothing by itself, so the notification is posted separately
        // under the same id.
        invokeMethod(setForegroundMethod, setForegroundArgs);
        notificationManager.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (stopForegroundMethod != null) {
            // Passing true removes the foreground notification along with the foreground state.
            stopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(stopForegroundMethod, stopForegroundArgs);
            return;
        }

        // Fall back on the old API, cancelling before changing the foreground state.
        notificationManager.cancel(id);
        setForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(setForegroundMethod, setForegroundArgs);
    }

    /**
     * Both startForeground and stopForeground must exist for that pair to be used; otherwise
     * setForeground(boolean) is looked up, and an IllegalStateException is thrown if it is also
     * absent. This must run before the compat wrappers, which invoke the methods it stores.
     */
    public void initForegroundMethods()
    {
        try {
            startForegroundMethod = this.context.getClass().getMethod("startForeground",
                    START_FOREGROUND_SIGNATURE);
            stopForegroundMethod = this.context.getClass().getMethod("stopForeground",
                    STOP_FOREGROUND_SIGNATURE);
            foregroundSupported = true;
            return;
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            startForegroundMethod = stopForegroundMethod = null;
        }
        try {
            setForegroundMethod = this.context.getClass().getMethod("setForeground",
                    SET_FOREGROUND_SIGNATURE);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(
                    "OS doesn't have Service.startForeground OR Service.setForeground!");
        }
        foregroundSupported = true;
    }

    public void refresh()
    {
        init();
    }
    
    public void showNotification(Notify notif)
    {
        try {   
            // Type 3 goes to orders, 2 to carline invites, 1 to assist and 4 to gift events. Any
            // other type posts nothing but still records the read time below.
            if(notif.getType()==3)
            {
                showOrderNotification(notif);
            }
            else if(notif.getType()==2)
            {
                showCarlineNotification(notif);
            }
            else if(notif.getType()==1)
            {
                showAssistNotification(notif);
            }else if(notif.getType()==4){
                showGiftEventNotification(notif);
            }
            // Stores the formatted current time after every dispatch, whatever the type. Any
            // exception here or in the builders is caught and printed.
            PrefsWrapper pref = new PrefsWrapper(this.context);
            pref.putString("notify_read_timeline", CommonUtils.formatDateTime(new Date()), false);
            pref.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void showOrderNotification(Notify notif)
    {
        String tickerText = "订单更新";
        if(orderNotification==null){
            orderNotification = new Notification(R.drawable.stat_notify_sms,"订单更新",System.currentTimeMillis());
            // FLAG_ONLY_ALERT_ONCE stops sound and lights from repeating when this id is posted
            // again while still shown; FLAG_AUTO_CANCEL removes the notification once tapped.
            orderNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            orderNotification.defaults |= Notification.DEFAULT_SOUND;
            orderNotification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        try {
            String json = notif.getJsonData();
            JSONObject jo = new JSONObject(json);
            // Only when the JSON carries a role that differs from the current user's is a suffix
            // appended: role 2 picks the first suffix, any other role the second. Malformed JSON
            // is printed and leaves the plain title.
            if(jo.has("role")){
                int role = jo.getInt("role");
                if(role != App.getCurrentUser().getRole()){
                    if(role == 2){
                        tickerText += "(请切换为车主身份)";
                    }else{
                        tickerText += "(请切换为乘客身份)";
                    }
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Intent openIntent = new Intent(ACTION_SHARECAR_ORDER);
        openIntent.putExtra("json_data", notif.getJsonData());
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier PendingIntent for this
        // action and creates a new one, so a tap delivers the newest notice's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // recoverBuilder rebuilds a builder from the cached notification, so icon, flags and
        // defaults persist while title, text and tap intent are replaced.
        orderNotification = Notification.Builder.recoverBuilder(this.context, orderNotification)
                .setContentTitle(tickerText).setContentText(notif.getContent()).setContentIntent(pendingIntent).build();
        notificationManager.notify(ORDER_NOTIF_ID, orderNotification);
    }
    public void showCarlineNotification(Notify notif)
    {
        String tickerText = "拼车邀请";
        if(carlineNotification==null){
            carlineNotification = new Notification(R.drawable.stat_notify_sms,"拼车邀请",System.currentTimeMillis());
            carlineNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            carlineNotification.defaults |= Notification.DEFAULT_SOUND;
            carlineNotification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        // Unlike orders, the suffix here depends only on the current user: it is added when that
        // user's role is 2.
        if(App.getCurrentUser().getRole() == 2){
            tickerText += "(请切换为乘客身份)";
        }
        Intent openIntent = new Intent(ACTION_SHARECAR_CARLINE);
        openIntent.putExtra("json_data", notif.getJsonData());
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        carlineNotification = Notification.Builder.recoverBuilder(this.context, carlineNotification)
                .setContentTitle(tickerText).setContentText(notif.getContent()).setContentIntent(pendingIntent).build();
        notificationManager.notify(INVITE_NOTIF_ID, carlineNotification);
    }
    public void showAssistNotification(Notify notif) // system
    {
        // The notice's own title is used as the content title; this kind's tap intent carries no
        // extras.
        CharSequence tickerText = notif.getTitle();
        if(assistNotification==null){
            assistNotification = new Notification(R.drawable.stat_notify_sms,tickerText,System.currentTimeMillis());
            assistNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            assistNotification.defaults |= Notification.DEFAULT_SOUND;
            assistNotification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        Intent openIntent = new Intent(ACTION_NOTIFY_ASSIST);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        assistNotification = Notification.Builder.recoverBuilder(this.context, assistNotification)
                .setContentTitle(tickerText).setContentText(notif.getContent()).setContentIntent(pendingIntent).build();
        notificationManager.notify(SYSTEM_NOTIF_ID, assistNotification);        
    }
    
    @SuppressWarnings("deprecation")
    void showGiftEventNotification(Notify notif){
        String tickerText = "多多拼车";
        String title = notif.getTitle();
        Intent openIntent = null;
        try{
            JSONObject jo = new JSONObject(notif.getJsonData());
            // Only takeType "line" together with takeState "untake" opens the add-line screen,
            // passing just eventId. Every other combination opens the detail screen with the full
            // JSON. Bad JSON or a missing eventId logs and returns before anything is posted.
            if (jo.has("takeType") && jo.getString("takeType").equals("line")
                    && jo.has("takeState") && jo.getString("takeState").equals("untake")) {
                openIntent = new Intent(ACTION_SHARECAR_ADDLINE);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openIntent.putExtra("giftEventId", jo.getInt("eventId"));
            } else {
                openIntent = new Intent(ACTION_GIFT_ENENT_DETAI);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openIntent.putExtra("json_data", notif.getJsonData());
            }
        }catch(Exception e){
            Log.w(TAG, "Unable to read gift event data", e);
            return;
        }
        
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Unlike the other kinds, this one is built fresh each time rather than recovered from a
        // cache. setWhen(0) gives it a zero timestamp.
        giftEventNotification = new NotificationCompat.Builder(this.context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.stat_notify_sms)
                .setTicker(tickerText)
                .setWhen(0)
                .setContentTitle(title)
                .setContentText(notif.getContent())
                .getNotification(); 
        // The flags assignment replaces whatever flags the builder produced, whereas the defaults
        // are OR-ed in.
        giftEventNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        giftEventNotification.defaults |= Notification.DEFAULT_SOUND;
        giftEventNotification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(GIFT_EVENT_NOTIF_ID, giftEventNotification);
                
    }
    
    public void showMessageNotification(final UserMessage msg)
    {
        // A null message is ignored, and any failure while building or posting is caught and
        // printed.
        if(msg!=null){
            try{
                if(messageNotification==null){
                    messageNotification = new Notification(R.drawable.stat_notify_sms,"有新的信息",System.currentTimeMillis());
                    messageNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
                    messageNotification.defaults |= Notification.DEFAULT_SOUND;
                    messageNotification.defaults |= Notification.DEFAULT_LIGHTS;
                }
                String username = msg.getUsername();
                Intent openIntent = new Intent(ACTION_SHARECAR_MESSAGE);
                // The tap intent carries the message's username under to_username.
                openIntent.putExtra("to_username", username);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, openIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                messageNotification = Notification.Builder.recoverBuilder(this.context, messageNotification)
                        .setContentTitle("有新的信息").setContentText(msg.getContent()).setContentIntent(pendingIntent).build();
                notificationManager.notify(MESSAGE_NOTIF_ID, messageNotification);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public void init()
    {
    }

    /**
     * Removes every notification this app has posted, not only those with the ids above.
     */
    public void cancelAll()
    {
        notificationManager.cancelAll();
    }
}

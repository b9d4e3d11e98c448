/*
 * Schedules local notifications with AlarmManager and posts them when the alarm's broadcast comes
 * back to this same receiver. The constructor registers the instance with the Unity activity for
 * the "UNITY_NOTIFICATOR" action. register() sets an alarm whose PendingIntent carries the title,
 * content and id as extras. When the alarm fires, onReceive() builds the notification from those
 * extras. unregister() cancels both the pending alarm and any shown notification for an id.
 */
package com.qy.unitylib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Calendar;

public class LocalNotification extends BroadcastReceiver {
    /**
     * Cached by getActivity() after the first lookup that works; if the lookup fails it stays null
     * and is retried on the next call.
     */
    private Activity _unityActivity;
    /**
     * Repeat period in milliseconds for repeating alarms: 24*60*60*1000 = 86,400,000, which is one
     * day.
     */
    final int RepeatInterval = 24*60*60*1000;

    /**
     * Registering dynamically for the action that register() broadcasts is what routes each fired
     * alarm back into onReceive() of this object.
     */
    public LocalNotification()
    {
        Activity activity = getActivity();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UNITY_NOTIFICATOR");
        activity.registerReceiver(this,filter);
    }

    @Override
    protected void finalize() throws Throwable {
        Activity activity = getActivity();
        activity.unregisterReceiver(this);
        super.finalize();
    }

    /**
     * Reads the currentActivity field of UnityPlayer by reflection; any lookup exception is
     * swallowed and leaves the cache unchanged.
     */
    private Activity getActivity(){
        if(_unityActivity==null){
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = classtype.getDeclaredField("currentActivity");
                _unityActivity = (Activity) field.get(classtype);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Activity activity = getActivity();

        // The app's own icon from ApplicationInfo becomes the small icon; a failed lookup is only
        // logged.
        ApplicationInfo applicationInfo = null;
        PackageManager pkManager = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            applicationInfo = pkManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
        }

        Intent notificationIntent  = pkManager.getLaunchIntentForPackage(packageName);
        // A tap opens the app's launch activity, and CLEAR_TOP|SINGLE_TOP reuse an existing
        // instance instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,notificationIntent,0);

        Notification.Builder builder = new Notification.Builder(activity)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setSmallIcon(applicationInfo.icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The "id" extra (default 0) is the notification id, so a later notification with the same
        // id replaces this one, and unregister(id) removes it.
        manager.notify(intent.getIntExtra("id", 0), builder.getNotification());

        Log.d("Unity", "Bleach: notify succeed!");
    }

    /**
     * The trigger time is now plus `second` seconds; for example, second=60 fires 60,000 ms from
     * now and, if repeat is set, every 86,400,000 ms after that. The method always returns true.
     */
    public boolean register(int id, String name, String title, String content, int second, boolean repeat)
    {
        Activity activity = getActivity();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, second);
        long triggerAtTime = calendar.getTimeInMillis();

        Intent intent = new Intent("UNITY_NOTIFICATOR");
        intent.putExtra("name",name);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("id", id);
        intent.putExtra("repeat", repeat);
        // id is the request code. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the
        // same action and id, so registering an id again replaces its extras and its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
        if(repeat)
        {
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, RepeatInterval, pendingIntent);
        }
        else
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);

        return true;
    }

    public boolean unregister(int id)
    {
        Activity activity = getActivity();

        Intent intent = new Intent("UNITY_NOTIFICATOR");
        // PendingIntent matching ignores extras, so the same action and request code id is enough
        // to match the intent that register() created.
        PendingIntent pi = PendingIntent.getBroadcast(activity,id,intent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
        NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
        Log.d("Unity", "Bleach: Cancel, id: "+id);
        return true;
    }


}

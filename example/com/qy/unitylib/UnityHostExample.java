// The start: plays the game's part as its C# does, under Robolectric, and prints what each job does.
// Run it with: mvn -q test -Dtest=UnityHostExample
package com.qy.unitylib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGamesPart() {
        // Building the activity through setup() runs its onCreate, which stores it in
        // UnityPlayer.currentActivity, so the game's activity is in place before any library call
        // below.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager posted = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

        // Ids 1 and 2 below are the ones that unregister and getNotification refer to later; 60
        // and 3600 are seconds from now, and only the second call asks for a repeat.
        LocalNotification notificator = new LocalNotification();
        notificator.register(1, "energy", "Energy is full", "Come back and play", 60, false);
        notificator.register(2, "daily", "Daily reward", "Your reward is waiting", 3600, true);
        System.out.println("1. register:" + describe(alarms));

        // The next line reads notification 1, so the alarm fired here is the one for id 1; idling
        // the main looper lets the broadcast be handled before the notification is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(posted).getNotification(1);
        // The small icon's resource id is printed beside the app's own icon id so the two can be
        // compared by eye.
        System.out.println("2. fired: notification 1 '" + shown.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                + shown.extras.getString(Notification.EXTRA_TEXT) + "', small icon " + shown.getSmallIcon().getResId()
                + " (app icon " + game.getApplicationInfo().icon + "), tap opens "
                + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        notificator.unregister(1);
        // Only notification 1 was posted, so the count should read 0 once it is cancelled.
        System.out.println("3. unregister(1):" + describe(alarms) + "; notifications posted: "
                + posted.getActiveNotifications().length);

        PlatformTools tools = new PlatformTools();
        tools.showToast("Hello from Unity");
        System.out.println("4. showToast: '" + ShadowToast.getTextOfLatestToast() + "'");

        // The apk is never written; installAPK is only expected to start the installer activity
        // for this path.
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        boolean installing = tools.installAPK(apk.getPath());
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        // The flags are printed in hex so a read-URI grant bit is easy to spot.
        System.out.println("5. installAPK = " + installing + ": " + install.getAction() + " " + install.getData()
                + " " + install.getType() + ", flags 0x" + Integer.toHexString(install.getFlags()));
    }

    /**
     * Seconds left use integer division, so an alarm set for +60 s a few milliseconds ago prints
     * +59s; a daily repeat prints every 86400s, a one-shot every 0s.
     */
    private static String describe(ShadowAlarmManager alarms) {
        String out = "";
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent carried = shadowOf(alarm.operation).getSavedIntent();
            out += " [" + carried.getAction() + " id " + carried.getIntExtra("id", 0) + " '" + carried.getStringExtra("title")
                    + "' type " + alarm.type + " at +" + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000
                    + "s every " + alarm.interval / 1000 + "s]";
        }
        return out;
    }
}

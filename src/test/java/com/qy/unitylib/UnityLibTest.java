/*
 * Robolectric tests of LocalNotification and PlatformTools, run against a launched
 * UnityPlayerActivity. Each test starts by building that activity, whose onCreate stores it in
 * UnityPlayer.currentActivity, and ends by clearing that field. That way no test sees another's
 * activity. Alarms are matched to notification ids through the "id" extra of the intent each
 * PendingIntent carries. Firing an alarm then idling the main looper lets the broadcast post its
 * notification before the asserts read it.
 */
package com.qy.unitylib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityLibTest {
    private Activity game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void forgetGame() {
        // Without this reset the static field would still point at this test's activity when the
        // next test or other code runs.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Returns null when no scheduled alarm's intent carries this id; -1 is the fallback when the
     * extra is absent.
     */
    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) return alarm;
        }
        return null;
    }

    private void fire(int id) {
        alarms.fireAlarm(alarmFor(id));
        // fireAlarm only queues the broadcast; idling the main looper runs it so the notification
        // exists when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerSchedulesWakeupAlarmsAtNowPlusSeconds() {
        long now = System.currentTimeMillis();
        LocalNotification notificator = new LocalNotification();
        assertTrue(notificator.register(1, "energy", "Energy", "Full", 60, false));
        notificator.register(2, "daily", "Reward", "Waiting", 3600, true);

        ScheduledAlarm once = alarmFor(1);
        assertEquals(AlarmManager.RTC_WAKEUP, once.type);
        // Allows 5000 ms for time spent between reading now and the register call.
        assertEquals(now + 60000, once.triggerAtTime, 5000);
        assertEquals(0, once.interval);
        assertEquals("UNITY_NOTIFICATOR", shadowOf(once.operation).getSavedIntent().getAction());
        ScheduledAlarm daily = alarmFor(2);
        assertEquals(now + 3600000, daily.triggerAtTime, 5000);
        // One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, for the register call whose
        // last argument is true.
        assertEquals(24 * 60 * 60 * 1000, daily.interval);
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() {
        new LocalNotification().register(7, "energy", "Energy", "Full", 60, false);
        fire(7);

        Notification shown = posted.getNotification(7);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", shown.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is expected to be the app's own launcher icon.
        assertEquals(game.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void unregisterCancelsOnlyThatId() {
        LocalNotification notificator = new LocalNotification();
        notificator.register(1, "energy", "Energy", "Full", 60, false);
        notificator.register(2, "daily", "Reward", "Waiting", 3600, true);
        // Both alarms are fired so that cancelling id 1 can be checked against a posted
        // notification 2 that must survive.
        fire(1);
        fire(2);

        assertTrue(notificator.unregister(1));
        assertNull(alarmFor(1));
        assertNull(posted.getNotification(1));
        assertNotNull(alarmFor(2));
        assertNotNull(posted.getNotification(2));
    }

    @Test
    public void showToastShowsTheText() {
        assertTrue(new PlatformTools().showToast("Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() {
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        // Sets the app to target Android P for this call; the asserts below expect a FileProvider
        // content URI, not a file URI.
        game.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        assertTrue(new PlatformTools().installAPK(apk.getPath()));

        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // external_files is the path segment expected for files under getExternalFilesDir(null),
        // so the file name follows it directly.
        assertEquals("content://com.mirotro.jhxkx.fileProvider/external_files/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs a read grant on the content URI, so this bit must be set.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkBelowNougatOpensAFileUriAndWithoutUnityNothing() {
        File apk = new File(game.getFilesDir(), "update.apk");
        int sdk = Build.VERSION.SDK_INT;
        // Forces the reported platform to Android M, below Nougat; the finally block puts the real
        // level back even if the assert fails, so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertTrue(new PlatformTools().installAPK(apk.getPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        // On that lower level a plain file URI is expected instead of a content URI.
        assertEquals(Uri.fromFile(apk), install.getData());

        // With no current activity, installAPK is expected to return false and start nothing.
        UnityPlayer.currentActivity = null;
        assertFalse(new PlatformTools().installAPK(apk.getPath()));
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }
}

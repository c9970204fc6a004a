/*
 * Exercises the ZalbeTixPushControl plugin against the test Firebase messaging, whose token is
 * kept in SharedPreferences until deleted. The tests check that register returns the same token
 * until unregister clears posted notifications and deletes it. Register is refused when
 * notifications are off app-wide or on the "run-settlement-settlements" channel, and
 * checkNotifications reports the two switches separately. Other tests cover the settings intent
 * and that a ninth operation is refused while eight are pending.
 */
package com.zalbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZalbeTixPushControlPluginTest {
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void launch() {
        activity = AppTestSupport.start();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns only after the call has either resolved or been rejected, so each test reads a
     * finished result.
     */
    private AppTestSupport.Call call(String method) throws InterruptedException {
        AppTestSupport.Call call = AppTestSupport.call(activity, "ZalbeTixPushControl", method, new JSObject());
        AppTestSupport.await(call::done);
        return call;
    }

    @Test
    public void registerKeepsTheTokenUntilUnregisterClearsNotificationsAndDeletesIt() throws Exception {
        String token = call("register").resolved.getString("token");
        assertNotNull(token);
        // A second register returns the same token because the stored token is reused rather than
        // regenerated.
        assertEquals(token, call("register").resolved.getString("token"));

        // A notification is posted on the plugin's channel so that unregister has something to
        // clear.
        notifications.notify(1, new Notification.Builder(activity, "run-settlement-settlements")
                .setSmallIcon(R.drawable.ic_stat_run).build());
        assertTrue(call("unregister").resolved.getBool("unregistered"));
        assertEquals(0, shadowOf(notifications).size());
        // Unregister deleted the stored token, so the next register makes a new one.
        assertNotEquals(token, call("register").resolved.getString("token"));
    }

    @Test
    public void notificationsOffAppWideOrOnTheChannelRejectRegisterAndShowInCheck() throws Exception {
        // This turns notifications off app-wide while leaving the channel untouched.
        shadowOf(notifications).setNotificationsEnabled(false);
        AppTestSupport.Call register = call("register");
        assertNotNull(register.rejected);
        assertNull(register.resolved);
        JSObject state = call("checkNotifications").resolved;
        assertFalse(state.getBool("enabled"));
        assertFalse(state.getBool("globalEnabled"));
        // The channel has not been created yet, so channelEnabled stays true, and enabled is false
        // only because of the app-wide switch.
        assertTrue(state.getBool("channelEnabled"));

        shadowOf(notifications).setNotificationsEnabled(true);
        // An IMPORTANCE_NONE channel blocks this one channel while app-wide notifications are on,
        // which makes enabled false through channelEnabled alone.
        notifications.createNotificationChannel(new NotificationChannel(
                "run-settlement-settlements", "settlements", NotificationManager.IMPORTANCE_NONE));
        assertNotNull(call("register").rejected);
        state = call("checkNotifications").resolved;
        assertFalse(state.getBool("enabled"));
        assertTrue(state.getBool("globalEnabled"));
        assertFalse(state.getBool("channelEnabled"));
    }

    @Test
    public void openSettingsStartsTheAppNotificationSettings() throws Exception {
        assertTrue(call("openSettings").resolved.getBool("opened"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The extra carries the app's own package name, so the settings screen opens for this app.
        assertEquals("com.zalbetix.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aNinthOperationWhileEightWaitIsRejected() throws Exception {
        // The token's listener runs on the main looper, which stays idle here, so the first
        // register keeps running and seven more queue behind it.
        AppTestSupport.Call[] calls = new AppTestSupport.Call[9];
        for (int index = 0; index < 9; index++) {
            calls[index] = AppTestSupport.call(activity, "ZalbeTixPushControl", "register", new JSObject());
        }
        // Polls up to 500 times at 10 ms, about five seconds, for the ninth call to finish.
        for (int tries = 0; tries < 500 && !calls[8].done(); tries++) Thread.sleep(10);
        assertNotNull(calls[8].rejected);
        AppTestSupport.await(calls[7]::done);
        // The eight calls that were admitted each still resolve with a token, so only the ninth
        // was refused.
        for (int index = 0; index < 8; index++) assertNotNull(calls[index].resolved.getString("token"));
    }
}

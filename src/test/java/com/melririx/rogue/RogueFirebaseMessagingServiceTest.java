/*
 * Delivers messages and tokens straight to RogueFirebaseMessagingService while a Backgammon
 * activity is running, then inspects the activity's event queue and the notification manager's
 * shadow. Data-only messages become a message event with indented JSON. Messages with always_show
 * set to TRUE and a body post a notification instead. New tokens become token_refresh events, and
 * with no activity nothing is queued.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.melririx.backgammon_thd_free.Backgammon;
import com.melririx.backgammon_thd_free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages and tokens, as FCM delivers them to the service. */
@RunWith(RobolectricTestRunner.class)
public class RogueFirebaseMessagingServiceTest {
    private ActivityController<Backgammon> game;
    private RogueFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        // setup runs the activity through its start-up lifecycle, so RogueActivity.activity points
        // at it before the service is used.
        game = Robolectric.buildActivity(Backgammon.class).setup();
        service = Robolectric.buildService(RogueFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() {
        // Destroying the activity clears the static field, so the next test starts without one.
        game.destroy();
    }

    // A message as FCM hands it over: data pairs, and a notification title and body when given.
    private void receive(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        // data alternates key and value, so it must have an even length; an odd count throws
        // ArrayIndexOutOfBoundsException on data[n + 1].
        for (int n = 0; n < data.length; n += 2)
            bundle.putString(data[n], data[n + 1]);
        // The notification keys are added only when a body is given, so a null body produces a
        // data-only message.
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private String[] nextEvent() {
        // poll removes the oldest event, or returns null when the queue is empty.
        return ((RogueActivity) game.get()).m_FirebaseCloudMessagingEvents.poll();
    }

    @Test
    public void dataMessageIsQueuedAsIndentedJson() {
        receive(null, null, "match", "7");
        // The data map arrives as JSON indented by four spaces, and the from entry does not appear
        // in it.
        assertArrayEquals(new String[] { "message", "{\n    \"match\": \"7\"\n}" }, nextEvent());
        assertNull(nextEvent());
        assertEquals(0, notifications.size());
    }

    @Test
    public void alwaysShownMessagePostsNotificationThatOpensTheGame() {
        receive("Your move", "Ann has played", "always_show", "TRUE", "match", "7");

        // Showing the notification replaces the event, so nothing is queued.
        assertNull(nextEvent());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Your move", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann has played", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(service.getResources().getColor(R.color.icon_color), notification.color);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // The saved intent is what a tap would start: the game's activity, carrying the data pairs
        // as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Backgammon.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("match"));
    }

    @Test
    public void newTokenIsQueued() {
        service.onNewToken("token-1");
        assertArrayEquals(new String[] { "token_refresh", "token-1" }, nextEvent());
    }

    @Test
    public void notificationNeedsAlwaysShowAndABody() {
        // Values other than TRUE, such as yes and 1, fall back to a message event. A notification
        // message without always_show queues nothing and posts nothing.
        receive("Your move", "Ann has played", "always_show", "yes");
        assertEquals("message", nextEvent()[0]);
        receive(null, null, "always_show", "1");
        assertEquals("message", nextEvent()[0]);
        receive("Your move", "Ann has played");
        assertNull(nextEvent());
        assertEquals(0, notifications.size());
    }

    @Test
    public void messagesAndTokensAreDroppedWithoutActivity() {
        // Kept so its queue can be checked after the activity is gone.
        RogueActivity closed = game.get();
        game.destroy();
        receive(null, null, "match", "7");
        service.onNewToken("token-1");
        assertNull(closed.m_FirebaseCloudMessagingEvents.poll());
        // A fresh activity is set up so the @After destroy has one to act on.
        game = Robolectric.buildActivity(Backgammon.class).setup();
    }
}

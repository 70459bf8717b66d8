/*
 * Checks how messages pushed from the connected DeviceStandIn device become Android notifications
 * during a full AppSession session. Each test opens a session and its page, and may switch on the
 * notifications-all setting through the BlendSettings bridge. It then pushes escaped JSON messages
 * and polls the shadow NotificationManager through shown and waitShown until a notification with
 * the expected tag and id appears or goes. Pushes are handled asynchronously, so the tests wait
 * instead of checking once.
 */
package com.garrobex.blend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.garrobex.stubs.DeviceStandIn;
import com.garrobex.stubs.ShadowRendererWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class NotificationJobsTest {
    @Rule
    public final AppSession app = new AppSession();

    private final Context context = RuntimeEnvironment.getApplication();
    private WebViewActivity session;
    private ShadowRendererWebView page;

    /**
     * With notificationsOn the setting is switched on before any push, because a push that arrives
     * while it is off shows nothing.
     */
    private void startSession(boolean notificationsOn) throws Exception {
        session = app.session();
        page = app.page(session);
        if (notificationsOn) {
            page.call("BlendSettings", "setSetting", "notifications-all", "true", "true");
        }
    }

    /**
     * Builds a push in two layers: the item JSON (appid, itemid, title, subtitle Hi, payloadURI)
     * is written with escaped quotes so it can sit as text inside the outer message value after
     * the ntf msg::notify dat:json: prefix; pim("23", "77", t, u) gives a message string carrying
     * {\"appid\":\"23\",\"itemid\":\"77\",...}.
     */
    private static String pim(String appid, String item, String title, String uri) {
        String data = "{\\\"appid\\\":\\\"" + appid + "\\\",\\\"itemid\\\":\\\"" + item + "\\\",\\\"title\\\":\\\"" + title
                + "\\\",\\\"subtitle\\\":\\\"Hi\\\",\\\"payloadURI\\\":\\\"" + uri + "\\\"}";
        return "{\"message\":\"ntf msg::notify dat:json:" + data + "\"}";
    }

    private static final String SMS = pim("23", "77", "Alice", "pim:application/vnd.blackberry.sms:5:77:1");

    private void push(String message) throws Exception {
        DeviceStandIn.connected().push(message);
    }

    /**
     * Needs an exact id and tag match; a null tag matches only untagged notifications, and null
     * comes back when nothing matches.
     */
    private StatusBarNotification shown(String tag, int id) {
        for (StatusBarNotification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (id == notification.getId() && (tag == null ? notification.getTag() == null : tag.equals(notification.getTag()))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Waits until the notification's presence equals shown, so the same helper waits for one to
     * appear (true) or to be removed (false); returns whether that happened within
     * AppSession.WAIT.
     */
    private boolean waitShown(String tag, int id, boolean shown) {
        return app.host.waitFor(() -> (shown(tag, id) != null) == shown, AppSession.WAIT);
    }

    @Test
    public void pushedMessagesShowOnlyWhenTheDeviceSettingAllowsThem() throws Exception {
        startSession(false);
        push(SMS);
        // Settling lets the first push be fully handled, so the null check is not merely early.
        app.host.settle();
        assertNull(shown("SMS_APP", 9999));

        page.call("BlendSettings", "setSetting", "notifications-all", "true", "true");
        push(SMS);
        assertTrue(waitShown("SMS_APP", 9999, true));
    }

    @Test
    public void messagesAreBatchedPerChannelAndLockedMessagesCounted() throws Exception {
        startSession(true);
        push(pim("13", "1", "Bob", "pim:vnd.bb.bbm/x:5:1:0convID=abcdef/conversation/7"));
        push(pim("13", "2", "Carol", "pim:vnd.bb.bbm/x:6:2:0convID=abcdef/conversation/8"));
        push(pim("99", "3", "Dan", "pim:message/rfc822:5:3:4"));
        push("{\"message\":\"{\\\"lockedMessageCount\\\":{\\\"accountType\\\":\\\"enterprise\\\",\\\"sid\\\":\\\"5\\\"}}\"}");

        // The two appid 13 items merge into one BBM_APP notification whose text is
        // notification_new_bbm with the count 2; the wait covers the text as well, so it ends only
        // once both pushes are counted.
        assertTrue(app.host.waitFor(() -> shown("BBM_APP", 7777) != null && context.getString(R.string.notification_new_bbm, 2)
                .equals(shadowOf(shown("BBM_APP", 7777).getNotification()).getContentText()), AppSession.WAIT));
        // The appid 99 item with a message/rfc822 URI gets its own HUB_APP notification instead of
        // joining the batch.
        assertTrue(waitShown("HUB_APP", 8888, true));
        // The lockedMessageCount push is untagged; its title is the locked title followed by the
        // count, (1) for one push.
        assertTrue(waitShown(null, 3333, true));
        assertEquals(context.getString(R.string.notification_locked_title) + " (1)",
                shadowOf(shown(null, 3333).getNotification()).getContentTitle());
    }

    @Test
    public void tappingOpensThePageAndClearsTheChannelAndAClosedChannelClearsAll() throws Exception {
        startSession(true);
        push(SMS);
        assertTrue(waitShown("SMS_APP", 9999, true));

        // Sending the content intent acts as a tap; the preview opened carries sid=5 and mid=77,
        // the two fields after the type in the SMS payload URI, and the SMS_APP notification is
        // then removed.
        shown("SMS_APP", 9999).getNotification().contentIntent.send();
        assertTrue(app.host.waitFor(() -> page.currentUrl().endsWith("/blendcore/messages/index.html?view=preview&sid=5&mid=77"),
                AppSession.WAIT));
        assertTrue(waitShown("SMS_APP", 9999, false));

        push(SMS);
        assertTrue(waitShown("SMS_APP", 9999, true));
        // Dropping the tunnel closes the channel, and every notification from it is removed.
        DeviceStandIn.dropTunnel();
        assertTrue(waitShown("SMS_APP", 9999, false));
    }

    /** Pushes a reminder message for the events (of sid 1234) now due, all in one list. */
    private void calendar(String type, String buttons, String... eventIds) throws Exception {
        StringBuilder events = new StringBuilder();
        for (String id : eventIds) {
            events.append(events.length() > 0 ? "," : "").append("{\\\"sid\\\":\\\"1234\\\",\\\"eventid\\\":\\\"" + id + "\\\"}");
        }
        push("{\"message\":\"{\\\"calendarReminder\\\":{\\\"type\\\":\\\"" + type + "\\\",\\\"peer\\\":\\\"P\\\",\\\"itemid\\\":\\\"I\\\","
                + "\\\"buttons\\\":[" + buttons + "],\\\"events\\\":[" + events + "]}}\"}");
    }

    /**
     * The context is what the phone receives back when the button is used.
     */
    private static String button(String context, String label) {
        return "{\\\"context\\\":\\\"" + context + "\\\",\\\"label\\\":\\\"" + label + "\\\"}";
    }

    @Test
    public void calendarRemindersShowTheEventAndTheirActionsReachThePhone() throws Exception {
        startSession(true);
        DeviceStandIn.connected().addCalendarEvent("1234", "12", "Planning", "10:00", "Room 1", "Agenda");
        DeviceStandIn.connected().addCalendarEvent("1234", "13", "Review", "11:00", "Room 2", "Notes");
        String buttons = button("snooze", "Snooze") + "," + button("dismiss", "Dismiss");
        calendar("show", buttons, "12");
        assertTrue(waitShown("CAL_APP", 12234, true));
        // Showing 12 and 13 together adds a second notification while the one for 12 stays.
        calendar("show", buttons, "12", "13");
        assertTrue(waitShown("CAL_APP", 13234, true));
        Notification reminder = shown("CAL_APP", 12234).getNotification();
        assertEquals("Planning", reminder.extras.getString(Notification.EXTRA_TITLE_BIG));
        // Actions follow the button order in the message, so index 1 is Dismiss.
        assertEquals("Dismiss", reminder.actions[1].title.toString());

        // The older reminder's button acts on that reminder alone.
        reminder.actions[1].actionIntent.send();
        assertTrue(waitShown("CAL_APP", 12234, false));
        assertNotNull(shown("CAL_APP", 13234));
        // The phone gets a dialogAction carrying the pressed button's context and its index, 1 for
        // the second button.
        assertTrue(app.host.waitFor(() -> DeviceStandIn.connected().received.stream().anyMatch(line ->
                line.startsWith("/blendcore/notifications/broker/dialogAction") && line.contains("\"context\":\"dismiss\"")
                        && line.contains("\"selectedIndex\":\"1\"")), AppSession.WAIT));

        calendar("show", buttons, "12");
        assertTrue(waitShown("CAL_APP", 12234, true));
        // A cancel reminder for the same event removes its notification with no tap.
        calendar("cancel", buttons, "12");
        assertTrue(waitShown("CAL_APP", 12234, false));
    }

    @Test
    public void connectionEventsAndPageCountersReachThePhoneWhileTheSessionRuns() throws Exception {
        startSession(false);
        // The session keeps a per-account connection log under files/ccl that exists at start and
        // has content once events are logged.
        File log = new File(context.getFilesDir(), "ccl/alice");
        assertTrue(log.exists());
        // These two waits use their own timeouts, 20000 and 40000 ms, rather than AppSession.WAIT.
        assertTrue(app.host.waitFor(() -> DeviceStandIn.connected().received.stream().anyMatch(line ->
                line.startsWith("diag: ccl\nCustom\nConnection\n") && line.contains("Type|connected")), 20000));
        assertTrue(app.host.waitFor(() -> DeviceStandIn.connected().received.stream().anyMatch(line ->
                line.startsWith("/blendcore/quip/broker/counters")), 40000));
        assertNotNull(session);
        assertFalse(log.length() == 0);
    }
}

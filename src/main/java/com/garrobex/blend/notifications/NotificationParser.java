/*
 * Turns raw JSON messages into notifier calls. parseMessage runs only while notifications are
 * enabled. It sorts each payload by its prefix into PIM items, locked-message counts, unread
 * counts or calendar reminders, and each handler calls the NotificationsClient listener. PIM items
 * go through decodePayload, which URL-decodes the payload URI twice and pulls sid, mid,
 * conversation path and folder into a PimPayload used to choose the channel and target URL. The
 * only state kept between messages is the running locked-message count.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.BlendApplication;
import com.garrobex.blend.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class handles parsing and dispatching of notification events.
 */
public class NotificationParser {
    private static final String TAG = NotificationParser.class.getSimpleName();

    /**
     * Group 1 is the sid and group 3 runs from after "convID=" to the end. Group 4 is whatever
     * follows the last "conversation/".
     */
    private static final Pattern CONVERSATION_PATTERN =
            Pattern.compile(":([0-9]+):([0-9]+):.*convID\\=(.*conversation\\/(.*))");
    /**
     * SMS_PATTERN and MESSAGE_PATTERN match the same three numeric fields. decodePayload uses the
     * first two for SMS and all three for messages.
     */
    private static final Pattern SMS_PATTERN =
            Pattern.compile(":([0-9]+):([0-9]+):([0-9]+)");
    private static final Pattern MESSAGE_PATTERN =
            Pattern.compile(":([0-9]+):([0-9]+):([0-9]+)");

    public NotificationParser(NotificationsClient listener) {
        this.listener = listener;
    }

    private void handleCalendarReminder(JSONObject json) {
        try {
            JSONObject reminderJson = (JSONObject) json.get("calendarReminder");
            String type = reminderJson.getString("type");
            // A cancel request goes to cancelCalendar and reads no events.
            if (type.equals("cancel"))
                listener.cancelCalendar();
            else {
                JSONArray events = (JSONArray) reminderJson.get("events");
                String peer = reminderJson.getString("peer");
                String itemid = reminderJson.getString("itemid");
                List<BlendCalendarReminder> reminders = new ArrayList<>();
                JSONArray buttons = reminderJson.getJSONArray("buttons");
                // Every event shares the request's peer, itemid and buttons. A JSONException on
                // any event skips showCalendarReminders, so no reminders from the batch are sent.
                for (int i = 0; i < events.length(); ++i) {
                    JSONObject eventJson = events.getJSONObject(i);
                    BlendCalendarReminder reminder = new BlendCalendarReminder(peer, itemid);
                    reminder.parseEventJson(eventJson, buttons);
                    if (type.equals("update"))
                        reminder.action = NotificationType.UPDATE;
                    reminders.add(reminder);
                }
                listener.showCalendarReminders(reminders);
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "Parsing error: can't get sid/id: " + e.getLocalizedMessage(), e);
        }
    }

    private PimPayload decodePayload(String input) {
        String sid = "";
        String mid = "";
        String convPath = "";
        String folderId = "";

        try {
            // Two decode passes undo two layers of percent-encoding. Input with no known prefix,
            // or no pattern match, keeps the empty defaults.
            input = URLDecoder.decode(input, "UTF-8");
            input = URLDecoder.decode(input, "UTF-8");
            if (input.indexOf("pim:vnd.bb.bbm/") == 0) {
                Matcher m = CONVERSATION_PATTERN.matcher(input);
                // Example: "pim:vnd.bb.bbm/:5:7:convID=abcdef/conversation/99" gives sid 5,
                // convPath "abcdef/conversation/99" and mid 99.
                if (m != null && m.find()) {
                    sid = m.group(1);
                    convPath = m.group(3);
                    mid = m.group(4);
                }
            } else if (input.indexOf("pim:application/vnd.blackberry.sms") == 0) {
                Matcher m = SMS_PATTERN.matcher(input);
                if (m != null && m.find()) {
                    sid = m.group(1);
                    mid = m.group(2);
                }
            } else if (input.indexOf("pim:message") == 0) {
                Matcher m = MESSAGE_PATTERN.matcher(input);
                if (m != null && m.find()) {
                    sid = m.group(1);
                    mid = m.group(2);
                    folderId = m.group(3);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.errorWithThrowable(TAG, "Failed to decode data: " + e.getLocalizedMessage(), e);
        }

        // Fields that were not found stay empty strings rather than null.
        PimPayload result = new PimPayload(this);
        result.sid = sid;
        result.mid = mid;
        result.convPath = convPath;
        result.folderId = folderId;
        return result;
    }

    private void handleLockedMessageCount(JSONObject json) {
        try {
            JSONObject lockedJson = (JSONObject) json.get("lockedMessageCount");
            String accountType = lockedJson.getString("accountType");
            // Only enterprise accounts raise a notification. The counter grows with each such
            // event until resetLockedCount, so after three events the title shows (3).
            if (accountType.equals("enterprise")) {
                lockedCount++;
                String url = "/messages/index.html?workspaceLocked=true&sid=" + lockedJson.getString("sid");
                listener.showLockedNotification(Integer.toString(lockedCount), accountType, url);
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "JSON parsing error: " + e.getLocalizedMessage(), e);
        }
    }

    private void handleMessageCount(JSONObject json) {
        try {
            JSONArray messages = json.getJSONArray("messageCount");
            for (int i = 0; i < messages.length(); ++i) {
                JSONObject countJson = messages.getJSONObject(i);
                // Only entries reporting zero unread clear anything. Account id 13 maps to BBM and
                // 23 to SMS, while an Email account type clears the hub channel separately, so one
                // entry can clear two channels.
                if (countJson.getInt("unreadCount") == 0) {
                    String accountId = countJson.getString("accountId");
                    String accountType = countJson.getString("accountType");

                    if (accountId.equals("13")) {
                        listener.clearType(AppChannel.BBM_APP);
                    } else if (accountId.equals("23")) {
                        listener.clearType(AppChannel.SMS_APP);
                    }

                    if (accountType.equals("Email")) {
                        listener.clearType(AppChannel.HUB_APP);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, e.getLocalizedMessage(), e);
        }
    }

    private void handlePimNotification(JSONObject json) {
        try {
            // title, subtitle and payloadURI are not checked here; if one is missing, a
            // JSONException is thrown and logged below, and nothing is posted.
            if (json.has("appid")
                    && json.has("itemid")) {

                String itemId = json.getString("itemid");
                String title = json.getString("title");
                String subtitle = json.getString("subtitle");
                String sid = json.getString("appid");
                String payloadURI = json.getString("payloadURI");

                PimPayload payload = decodePayload(payloadURI);
                String url = "/messages/index.html?view=preview&sid=" +
                        payload.sid +
                        "&mid=" +
                        payload.mid;

                AppChannel channel = null;

                // For BBM the URL is rebuilt from convPath, so "abcdef/conversation/99" becomes
                // "/bbm#/conversations/abcdef/99". The sid becomes the conversation id, so
                // messages in one conversation share a pending line. A convPath shorter than six
                // characters makes substring throw, and only parseMessage's general catch handles
                // that.
                if (json.getString("appid").equals("13")) {
                    String convpath = payload.convPath;
                    url = "/bbm#/conversations/" + convpath.substring(0, 6) + "/" + convpath.substring(convpath.lastIndexOf('/') + 1);
                    sid = payload.mid;
                    channel = AppChannel.BBM_APP;
                } else if (json.getString("appid").equals("23")) {
                    channel = AppChannel.SMS_APP;
                } else if (payloadURI.startsWith("pim:message") || payloadURI.startsWith("pim:text/calendar")) {
                    url += "&fid=" + payload.folderId;
                    channel = AppChannel.HUB_APP;
                }

                if (channel != null) {
                    listener.postNotification(sid, itemId, title, subtitle, channel, url);
                } else {
                    Logger.debug(TAG, "Received unsupported notification");
                }
            } else {
                Logger.error(TAG, "Received PIM notification with missing app data");
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "JSON parsing error: " + e.getLocalizedMessage(), e);
        }

    }

    public void resetLockedCount() {
        lockedCount = 0;
    }


    public void parseMessage(String jsonObject) {
        try {
            // While notifications are disabled in settings, every message is dropped unparsed.
            if (BlendApplication.getInstance().getSettings().notificationsEnabled()) {
                JSONObject message = new JSONObject(jsonObject);
                String payload = (String) message.get("message");

                // The notify marker must appear after the first character, and everything after
                // "dat:json:" is parsed as the PIM JSON. The other three kinds must start with
                // their exact JSON key.
                if (payload.indexOf("msg::notify") > 0) {
                    String notification = payload.substring(payload.indexOf("dat:json:") + "dat:json:".length());
                    JSONObject json = new JSONObject(notification);
                    handlePimNotification(json);
                } else if (payload.indexOf("{\"lockedMessageCount") == 0) {
                    JSONObject json = new JSONObject(payload);
                    handleLockedMessageCount(json);
                } else if (payload.indexOf("{\"messageCount") == 0) {
                    JSONObject json = new JSONObject(payload);
                    handleMessageCount(json);
                } else if (payload.indexOf("{\"calendarReminder") == 0) {
                    JSONObject json = new JSONObject(payload);
                    handleCalendarReminder(json);
                }
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(TAG, "Failed to parse returned JSON data: ", e);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "General exception: ", e);
        }
    }

    private NotificationsClient listener;
    /**
     * Counts enterprise locked-message events since the last resetLockedCount.
     */
    private int lockedCount = 0;
}

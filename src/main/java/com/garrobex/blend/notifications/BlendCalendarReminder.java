/*
 * Holds one calendar reminder for a peer and item: its text details, event ids, a notification id
 * and four action buttons (dismiss, snooze, dismiss all, snooze all), each built with this
 * reminder. parseDetails fills the text fields, and parseEventJson fills the ids and button data
 * from a role array. Each parse logs and stops at its first JSON error, so fields before the
 * failure are updated and later ones keep their old values. The reminder round-trips through a
 * Parcel via CREATOR and writeToParcel.
 */
package com.garrobex.blend.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.blend.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlendCalendarReminder implements Parcelable {
  private static final String logTag = BlendCalendarReminder.class.getSimpleName();
  /**
   * Android looks up this public static field by name to rebuild reminders from a Parcel.
   */
  public static final Parcelable.Creator<BlendCalendarReminder> CREATOR = new ReminderParcelCreator();
  /**
   * Parcelled as one byte, 1 for SHOW and 0 otherwise; on reading, any value other than 1 becomes
   * UPDATE.
   */
  NotificationType action = NotificationType.SHOW;
  String subject;
  String startTime;
  String location;
  String body;
  String sid;
  String eventId;
  String itemId;
  String peer;
  ReminderButton dismissButton;
  ReminderButton snoozeButton;
  ReminderButton dismissAllButton;
  ReminderButton snoozeAllButton;
  /**
   * Stays 0 until parseEventJson derives it from eventId and sid.
   */
  int uniqueId;
  boolean active = true;

  public BlendCalendarReminder(String peer, String itemId) {
    this.dismissButton = new ReminderButton(this);
    this.snoozeButton = new ReminderButton(this);
    this.dismissAllButton = new ReminderButton(this);
    this.snoozeAllButton = new ReminderButton(this);

    this.peer = peer;
    this.itemId = itemId;
  }

  /**
   * Must read in exactly the order writeToParcel writes: eight strings, the action byte, then
   * dismiss, snooze, snoozeAll and dismissAll, then uniqueId. Null strings come back as "". active
   * is not parcelled, so it resets to true.
   */
  BlendCalendarReminder(Parcel source) {
    this.subject = source.readString();
    this.startTime = source.readString();
    this.location = source.readString();
    this.body = source.readString();
    this.sid = source.readString();
    this.eventId = source.readString();
    this.itemId = source.readString();
    this.peer = source.readString();
    if (source.readByte() == 1) {
      this.action = NotificationType.SHOW;
    } else {
      this.action = NotificationType.UPDATE;
    }
    this.dismissButton = new ReminderButton(this, source);
    this.snoozeButton = new ReminderButton(this, source);

    this.snoozeAllButton = new ReminderButton(this, source);
    this.dismissAllButton = new ReminderButton(this, source);
    this.uniqueId = source.readInt();
  }

  void writeStringOrEmpty(Parcel dest, String value) {
    dest.writeString(value == null ? "" : value);
  }

  /**
   * Rebuilds all four buttons from the other reminder's buttons, binding the copies to this
   * reminder; the other reminder's buttons must be non-null.
   */
  public void copyButtonsFrom(BlendCalendarReminder other) {
    this.dismissButton = new ReminderButton(this, other.dismissButton);
    this.snoozeButton = new ReminderButton(this, other.snoozeButton);
    this.dismissAllButton = new ReminderButton(this, other.dismissAllButton);
    this.snoozeAllButton = new ReminderButton(this, other.snoozeAllButton);
  }

  public void parseDetails(JSONObject details) {
    try {
      // getString throws when a key is missing or null, so a missing "location" leaves subject and
      // startTime set but location and body unchanged.
      this.subject = details.getString("subject");
      this.startTime = details.getString("start_time");
      this.location = details.getString("location");
      this.body = details.getString("body");
    } catch (JSONException e) {
      Logger.errorWithThrowable(logTag, "Parsing error: "+ e.getLocalizedMessage(), e);
    }
  }

  public void parseEventJson(JSONObject notificationPayload, JSONArray buttonRoles) {
    try {
      this.sid = notificationPayload.getString("sid");
      this.eventId = notificationPayload.getString("eventid");

      // % binds tighter than +, so only sid is reduced: eventId "12" and sid "3456" give 12 * 1000
      // + 456 = 12456. Non-numeric ids throw NumberFormatException, which the JSONException
      // handler does not catch.
      this.uniqueId = (1000 * Integer.parseInt(this.eventId) + Integer.parseInt(this.sid) % 1000);

      // Roles are matched on the exact "context" text. Unmatched roles are skipped but still
      // advance i, and a repeated context overwrites the earlier match.
      for (int i = 0; i < buttonRoles.length(); i++) {
        JSONObject buttonRole = buttonRoles.getJSONObject(i);

        ReminderButton button = null;

        if (buttonRole.getString("context").equals("dismiss")) {
          button = this.dismissButton;
        } else if (buttonRole.getString("context").equals("snooze")) {
          button = this.snoozeButton;
        } else if (buttonRole.getString("context").equals("dismiss all")) {
          button = this.dismissAllButton;
        } else if (buttonRole.getString("context").equals("snooze all")) {
          button = this.snoozeAllButton;
        }

        if (button != null) {

          button.label = buttonRole.getString("label");
          // The context text is posted back as the "context" field, and index as "selectedIndex",
          // when the button is used.
          button.value = buttonRole.getString("context");
          button.index = i;
        }
      }
    } catch (JSONException e) {
      Logger.errorWithThrowable(logTag, "Parsing error: "+ e.getLocalizedMessage(), e);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    writeStringOrEmpty(dest, this.subject);
    writeStringOrEmpty(dest, this.startTime);
    writeStringOrEmpty(dest, this.location);
    writeStringOrEmpty(dest, this.body);
    writeStringOrEmpty(dest, this.sid);
    writeStringOrEmpty(dest, this.eventId);
    writeStringOrEmpty(dest, this.itemId);
    writeStringOrEmpty(dest, this.peer);
    dest.writeByte((byte) (this.action.equals(NotificationType.SHOW) ? 1 : 0));
    this.dismissButton.writeTo(dest);
    this.snoozeButton.writeTo(dest);
    // snoozeAll is written before dismissAll, matching the read order in the Parcel constructor;
    // changing one without the other swaps these two buttons.
    this.snoozeAllButton.writeTo(dest);
    this.dismissAllButton.writeTo(dest);
    dest.writeInt(this.uniqueId);
  }
}

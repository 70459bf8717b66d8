/*
 * Sends authenticated HTTP requests for notifications, each carrying the PP2PAuth header and a
 * Cookie built by cookieHeader. postJsonAndRead posts an account id and item id as JSON and
 * returns the response body. snooze, dismiss, dismissAll and snoozeAll each pass the matching
 * reminder button to postReminderAction, which posts it as multipart form data. Errors are logged
 * rather than thrown, so postJsonAndRead returns whatever text it had read, often "", and the
 * action calls return with no sign of failure.
 */
package com.garrobex.blend.notifications;

import com.garrobex.blend.Logger;
import com.garrobex.blend.MultipartBuilder;
import com.garrobex.blend.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClient {
  private static final String logTag = NotificationClient.class.getSimpleName();

  /**
   * Authi_E is sent only when enterpriseToken is non-empty. Authi_P is always sent, and a null
   * personalToken is formatted as the text "null".
   */
  private static String cookieHeader(String personalToken, String enterpriseToken) {
    if ((enterpriseToken == null) || (enterpriseToken.length() <= 0)) {
      return String.format("%s=%s", "Authi_P", personalToken);
    }
    return String.format("%s=%s; %s=%s", "Authi_E", enterpriseToken, "Authi_P", personalToken);
  }

  public static String postJsonAndRead(String url, String accountId, String id, String personalToken,
                                       String enterpriseToken, String authToken) {
    BufferedReader br = null;
    StringBuilder total = new StringBuilder();
    HttpURLConnection connection = null;
    BufferedWriter output = null;
    try {
      JSONObject json = new JSONObject();
      // On a fresh object, accumulate stores a plain value under each key.
      json.accumulate("account_id", accountId);
      json.accumulate("id", id);
      URL connect = new URL(url);
      connection = (HttpURLConnection) connect.openConnection();
      connection.setRequestProperty("Content-type", "application/json");
      String cookieString = cookieHeader(personalToken, enterpriseToken);
      connection.setRequestProperty("PP2PAuth", authToken);
      connection.setRequestProperty("Cookie", cookieString);
      connection.setUseCaches(false);
      // Enabling output makes HttpURLConnection send the body, turning the default GET into a
      // POST.
      connection.setDoOutput(true);
      output =
        new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(
                                                   connection.getOutputStream()), "UTF-8"));
      output.write(json.toString());
      // The body must be flushed before getInputStream, which sends the request and waits for the
      // response.
      output.flush();

      br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

      // readLine drops line breaks, so a multi-line response comes back joined with no separators.
      for (String line = br.readLine(); line != null; line = br.readLine()) {
        total.append(line);
      }
      br.close();
    } catch (IOException e) {
      // An HTTP error status makes getInputStream throw IOException; the code and message are then
      // logged when they can be read, and a failure to read them is ignored.
      if (connection != null) {
        try {
          int code = connection.getResponseCode();
          String msg = connection.getResponseMessage();
          Logger.error(logTag, "Response code: "+code+" Msg: "+msg);
        } catch (IOException ignored) {}
      }
      Logger.errorWithThrowable(logTag, "Exception: "+ e.getLocalizedMessage(), e);
    } catch (JSONException e) {
      Logger.errorWithThrowable(logTag, "Exception: "+ e.getLocalizedMessage(), e);
    } finally {
      Utils.closeQuietly(br);
      Utils.closeQuietly(output);
      if (connection != null) {
        connection.disconnect();
      }
    }
    return total.toString();
  }

  public static void snooze(String url, BlendCalendarReminder reminder, String personalToken,
                            String enterpriseToken, String authToken) {
    // Posts the snooze button, whose label, context and index come from parseEventJson; unset
    // fields are sent as they stand.
    postReminderAction(url, personalToken, enterpriseToken, authToken, reminder, reminder.snoozeButton);
  }

  private static void postReminderAction(String url, String personalToken, String enterpriseToken, String authToken,
                                         BlendCalendarReminder reminder,
                                         ReminderButton buttonClicked) {
    BufferedReader br = null;
    HttpURLConnection connection = null;
    BufferedWriter output = null;
    try {
      // The boundary "*****" must match the one declared in the Content-type header below.
      MultipartBuilder builder = new MultipartBuilder("*****");
      builder.addField("peer", reminder.peer);
      builder.addField("itemid", reminder.itemId);
      builder.addField("label", buttonClicked.label);
      builder.addField("context", buttonClicked.value);
      builder.addField("selectedIndex", Integer.toString(buttonClicked.index));
      String data = builder.build();

      URL connect = new URL(url);
      connection = (HttpURLConnection) connect.openConnection();
      connection.setRequestProperty("Content-type", "multipart/form-data; boundary="+"*****");
      String cookieString = cookieHeader(personalToken, enterpriseToken);
      connection.setRequestProperty("PP2PAuth", authToken);
      connection.setRequestProperty("Cookie", cookieString);
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      output =
        new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(
                                                   connection.getOutputStream()), "UTF-8"));
      output.write(data);
      output.flush();

      // The stream is opened only to send the request and read the status; the body is ignored,
      // and an error status surfaces as IOException.
      br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      br.close();
    } catch (IOException e) {
      Logger.errorWithThrowable(logTag, "Exception: "+ e.getLocalizedMessage(), e);
    } catch (Exception e) {
      Logger.errorWithThrowable(logTag, "General Exception: "+ e.getLocalizedMessage(), e);
    } finally {
      Utils.closeQuietly(br);
      Utils.closeQuietly(output);
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  public static void dismiss(String url, BlendCalendarReminder reminder, String personalToken,
                             String enterpriseToken, String authToken) {
    postReminderAction(url, personalToken, enterpriseToken, authToken, reminder, reminder.dismissButton);
  }

  public static void dismissAll(String url, BlendCalendarReminder reminder, String personalToken,
                                String enterpriseToken, String authToken) {
    postReminderAction(url, personalToken, enterpriseToken, authToken, reminder, reminder.dismissAllButton);
  }

  public static void snoozeAll(String url, BlendCalendarReminder reminder, String personalToken,
                               String enterpriseToken, String authToken) {
    postReminderAction(url, personalToken, enterpriseToken, authToken, reminder, reminder.snoozeAllButton);
  }
}

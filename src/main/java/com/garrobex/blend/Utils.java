/*
 * Static helpers with no shared state: device naming, reading one cookie from the WebView cookie
 * store, locale parsing and switching, quiet closing and stream copying, posting to the main
 * thread, and a network presence check.
 */
package com.garrobex.blend;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;

import com.garrobex.pp2p.PP2PDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

@SuppressWarnings("static-method")
public class Utils {
  private static final String TAG = Utils.class.getSimpleName();

  private Utils() {

  }

  public static String deviceName(Context context, PP2PDevice dev) {
    String fname = dev.friendlyName();
    if ((fname != null) && (!fname.isEmpty())) {
      return fname;
    } else {
      // A null or empty friendly name falls back to the general_device_pin string filled with the
      // device pin.
      return context.getString(R.string.general_device_pin, dev.pin());
    }
  }

  // returns the current value of the cookie, or null if none exists
  public static String cookieValue(String cookieName, String url) {
    String cookieValue = null;

    if (url == null || cookieName == null)
      return cookieValue;

    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(url);

    if (cookies == null)
      return cookieValue;

    // Example: cookies a=1; b=2 and name b give 2. The first matching name wins, and no match
    // gives null.
    String[] listOfCookies = cookies.split("; ");

    // Find the first matching cookie and return its value
    for (String c : listOfCookies) {
      List<HttpCookie> listOfHttpCookies = HttpCookie.parse(c);
      for (HttpCookie cookie : listOfHttpCookies) {
        if (cookieName.equals(cookie.getName())) {
          cookieValue = cookie.getValue();
          return cookieValue;
        }
      }
    }

    return cookieValue;
  }

  public static Locale parseLocale(String locale) {
    // Splits on hyphen or underscore: en-US and pt_BR both give a language and a country, de gives
    // an empty country, a third token is ignored, and an empty string gives null.
    StringTokenizer tkz = new StringTokenizer(locale, "-_"); //$NON-NLS-1$
    int count = tkz.countTokens();
    String language = count > 0 ? tkz.nextToken() : null;
    String country = ""; //$NON-NLS-1$
    if (count > 1) {
      country = tkz.nextToken();
    }
    if (language == null) {
      return null;
    }
    return new Locale(language, country);
  }

  public static void setAppLocale(Context context, Locale locale) {
    // Changes both the JVM default locale, which String.format and similar calls use, and the app
    // resources' configuration.
    Locale.setDefault(locale);
    Resources resources = context.getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    Configuration conf = resources.getConfiguration();
    conf.locale = locale;
    resources.updateConfiguration(conf, dm);
    Logger.debug(TAG,
      String.format("Reconfigure locale to %s", locale.toString()));
  }

  public static void closeQuietly(Closeable ioThing) {
    try {
      if (ioThing != null) {
        ioThing.close();
      }
    } catch (IOException e) {
      // ignore
    }
  }

  public static void copyStream(InputStream is, OutputStream os) {
    // Copies 1024 bytes at a time until read returns -1; an error stops the copy silently, and
    // neither stream is closed.
    final int buffer_size = 1024;
    try {
      byte[] bytes = new byte[buffer_size];
      for (;;) {
        int count = is.read(bytes, 0, buffer_size);
        if (count == -1) {
          break;
        }
        os.write(bytes, 0, count);
      }
    } catch (Exception ex) {
      // Eat any exceptions..
    }
  }

  public static void runOnMainThread(Runnable runnable) {
    // Always posts, even from the main thread, so the task runs after the current one finishes
    // rather than inline.
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  // Checks if it is worth attempting a network request
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager
      .getActiveNetworkInfo();
    // Only checks that an active network exists; it does not check whether that network is
    // connected.
    return activeNetworkInfo != null;
  }
}

/*
 * Accumulates named counters in groups as nested JSON, such as {"group": {"counter": 3}}, and
 * hands them out whole through drainCounters. Page timers turn a URL into a group name from its
 * path, record a start time, and on stop sort the elapsed milliseconds into a latency bucket
 * counter. Counter updates and draining are synchronized on the instance.
 */
package com.garrobex.blend.events;

import com.garrobex.blend.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuipCounters {
    private static final String logTag = QuipCounters.class.getSimpleName();
    private JSONObject pendingCounters = new JSONObject();
    private HashMap pageStartTimes = new HashMap();

    public static String groupNameFromUrl(String url) {
        String groupName;
        try {
            String path = new URI(url).normalize().getPath();
            if (path == null) {
                throw new URISyntaxException(url, "no path");
            }
            groupName = joinGroupName(path.split("\\/|\\?"));
        } catch (URISyntaxException e ) {
            groupName = null;
            Logger.error(logTag, "Failed to get group name for URL: " + url);
        }

        return groupName;
    }

    /**
     * A dash goes in before each element once anything has been written, so leading empty or null
     * elements vanish but later ones leave doubled dashes: ("a", "", "b") gives "a--b". A null
     * array gives "".
     */
    public static String joinGroupName(String... elements) {
        StringBuilder sb = new StringBuilder();
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                if (sb.length() > 0) {
                    sb.append("-");
                }
                if (elements[i] != null && !elements[i].isEmpty()) {
                    sb.append(elements[i]);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when nothing is pending; otherwise it returns the JSON text and starts a fresh
     * object, so each count is handed out exactly once.
     */
    public synchronized String drainCounters() {
        String counters = null;
        if (pendingCounters.length() > 0) {
            counters = pendingCounters.toString();
            pendingCounters = new JSONObject();
        }

        return counters;
    }

    /**
     * Each bucket includes its upper bound: 3000 ms is Acceptable, 3001 ms is Sluggish and 60001
     * ms is Unresponsive. The group is "Blend_page_Lag-" plus the page name.
     */
    public void recordPageLag(String page, long msLag) {
        String group = joinGroupName("Blend_page_Lag", page);
        if (msLag <= 3000) {
            incrementCounter(group, "Acceptable (t <= 3s)");
        } else if (msLag <= 5000) {
            incrementCounter(group, "Sluggish (3s < t <= 5s)");
        } else if (msLag <= 10000) {
            incrementCounter(group, "Slow (5s < t <= 10s)");
        } else if (msLag <= 20000) {
            incrementCounter(group, "Stalled (10s < t <= 20s)");
        } else if (msLag <= 60000) {
            incrementCounter(group, "Very Stalled (20s < t <= 60s)");
        } else {
            incrementCounter(group, "Unresponsive (>60s)");
        }
    }

    /**
     * The first increment in a group creates it with the counter at 1; later ones read the counter
     * with a default of 0 and add one.
     */
    public synchronized void incrementCounter(String group, String counter) {
        try {
            JSONObject groupCounters = pendingCounters.optJSONObject(group);
            if (groupCounters == null) {
                groupCounters = new JSONObject();
                groupCounters.put(counter, 1);
                pendingCounters.put(group, groupCounters);
            } else {
                int prevCount = groupCounters.optInt(counter, 0);
                groupCounters.put(counter, prevCount + 1);
            }
        } catch (JSONException e) {
            Logger.errorWithThrowable(logTag, "Failed to increment QUIP counter", e);
        }
    }

    public void startPageTimer(String url) {
        String page = groupNameFromUrl(url);
        if (page != null) {
            pageStartTimes.put(page, System.currentTimeMillis());
        }
    }

    /**
     * A start time of 0 means no matching startPageTimer call. The entry is removed, so a second
     * stop for the same page records nothing. Starting at 1000 ms and stopping at 4500 ms gives
     * 3500 ms, counted as Sluggish.
     */
    public void stopPageTimer(String url) {
        String page = groupNameFromUrl(url);
        if (page != null) {
            long startTime = 0;
            if (pageStartTimes.containsKey(page)) {
                startTime = (Long) pageStartTimes.remove(page);
            }
            if (startTime != 0) {
                long msLag = System.currentTimeMillis() - startTime;
                recordPageLag(page, msLag);
            }
        }
    }
}

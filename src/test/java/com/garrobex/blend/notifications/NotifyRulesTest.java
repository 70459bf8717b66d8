/*
 * Exercises notification and event classes: a calendar reminder built from event JSON and sent
 * through a Parcel, the capped on-disk EventQueue, the text form of a CclMessage, and the page-lag
 * buckets of QuipCounters. Only the queue test touches disk, in a TemporaryFolder that the rule
 * removes after each test.
 */
package com.garrobex.blend.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.garrobex.blend.events.CclEntry;
import com.garrobex.blend.events.CclMessage;
import com.garrobex.blend.events.EventQueue;
import com.garrobex.blend.events.QuipCounters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyRulesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aReminderIdComesFromEventAndAccountAndSurvivesItsIntent() throws Exception {
        BlendCalendarReminder reminder = new BlendCalendarReminder("P", "I");
        reminder.parseEventJson(new JSONObject("{\"sid\":\"71234\",\"eventid\":\"12\"}"),
                new JSONArray("[{\"context\":\"snooze\",\"label\":\"Later\"},{\"context\":\"dismiss\",\"label\":\"Done\"}]"));
        assertEquals(12234, reminder.uniqueId);

        Parcel parcel = Parcel.obtain();
        reminder.writeToParcel(parcel, 0);
        // Reading would otherwise start where writing ended.
        parcel.setDataPosition(0);
        BlendCalendarReminder copy = (BlendCalendarReminder) BlendCalendarReminder.CREATOR.createFromParcel(parcel);
        assertEquals(12234, copy.uniqueId);
        assertEquals("Done", copy.dismissButton.label);
        // The index is the button's position in the actions array, where dismiss is the second
        // entry.
        assertEquals(1, copy.dismissButton.index);
    }

    private static CclMessage event(int n) {
        CclMessage message = new CclMessage("Custom", "Connection");
        message.putLong("Time", n);
        return message;
    }

    @Test
    public void theEventQueueKeepsTheNewestHundredAcrossASaveAndLoad() {
        EventQueue queue = new EventQueue(folder.getRoot(), "alice");
        for (int i = 0; i < 105; i++) {
            queue.enqueue(event(i));
        }
        queue.save();

        EventQueue loaded = new EventQueue(folder.getRoot(), "alice");
        loaded.load();
        assertEquals(100, loaded.size());
        // Of events 0 to 104, the oldest five were dropped, so the loaded queue starts at event 5.
        assertEquals(event(5).serialize(), loaded.dequeue().serialize());
    }

    @Test
    public void aCclMessageWritesItsHeaderAndEntriesAndReadsBack() {
        CclMessage message = new CclMessage("Custom", "Connection");
        message.addEntry(new CclEntry("Type", "connected", 0));
        // The form is a ccl line, the two type strings, an empty line, then one name|value line
        // per entry, each ended by the given separator; the entry's third argument does not
        // appear.
        assertEquals("ccl\nCustom\nConnection\n\nType|connected\n", message.serializeWith("\n"));
        assertEquals(message.serialize(), CclMessage.parse(message.serializeWith("\n")).serialize());
    }

    @Test
    public void pageLoadTimesFallIntoTheirBuckets() throws Exception {
        QuipCounters counters = new QuipCounters();
        counters.recordPageLag("blendcore", 3000);
        counters.recordPageLag("blendcore", 3001);
        counters.recordPageLag("blendcore", 60001);
        JSONObject group = new JSONObject(counters.drainCounters()).getJSONObject("Blend_page_Lag-blendcore");
        // Lag is in milliseconds: 3000 is still at most 3 s, 3001 is just past it, and 60001 is
        // past 60 s.
        assertEquals(1, group.getInt("Acceptable (t <= 3s)"));
        assertEquals(1, group.getInt("Sluggish (3s < t <= 5s)"));
        assertEquals(1, group.getInt("Unresponsive (>60s)"));
        // Draining empties the counters, and with nothing recorded it gives null rather than empty
        // JSON.
        assertNull(counters.drainCounters());
    }
}

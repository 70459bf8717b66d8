/*
 * Keeps the CCL messages for one account in a FIFO list capped at 100, backed by a file in the
 * given directory named after the account. enqueue, dequeue and requeue change the list and set
 * dirty. save writes the whole list only when dirty, and load discards the list and rereads the
 * file. The file holds a Java-serialized Object array of each message's newline toString form,
 * which load passes back through CclMessage.parse.
 */
package com.garrobex.blend.events;

import com.garrobex.blend.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private static final String TAG = EventQueue.class.getSimpleName();
    private static int maxSize = 100;

    private File file;
    private ArrayList events;
    private boolean dirty;

    public EventQueue(File directory, String fileName) {
        file = new File(directory, fileName);
        events = new ArrayList();
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized void enqueue(CclMessage msg) {
        // At the cap the oldest events are removed first, so 100 queued events plus one new one
        // leaves the newest 100.
        while (events.size() >= maxSize) {
            Logger.warn(TAG, "CCL event queue reaches max size. Discard oldest event.");
            events.remove(0);
        }
        events.add(msg);
        dirty = true;
        Logger.debugFormat(TAG, null, "CCL event added: %s", msg.serialize());
    }

    public synchronized CclMessage dequeue() {
        CclMessage msg = null;
        if (!this.events.isEmpty()) {
            msg = (CclMessage) this.events.remove(0);
            dirty = true;
        }
        return msg;
    }

    public synchronized void requeue(CclMessage msg) {
        // requeue puts a message back at the head without trimming, so the list can exceed maxSize
        // until the next enqueue trims it.
        this.events.add(0, msg);
        dirty = true;
    }

    public synchronized void load() {
        // Clearing first means a missing file leaves the queue empty, and a read error keeps only
        // the messages added before it. Records that parse to an invalid message are skipped.
        events.clear();
        dirty = false;
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ObjectInput input = new ObjectInputStream(bis);
                try {
                    Object[] records = (Object[]) input.readObject();
                    for (Object record : records) {
                        CclMessage msg = CclMessage.parse((String) record);
                        if (msg.isValid()) {
                            events.add(msg);
                        }
                    }
                    Logger.debugFormat(TAG, null, "Read %d CCL events from file", events.size());
                } finally {
                    input.close();
                }
            } catch (Exception ex) {
                Logger.errorFormat(TAG, ex, "Failed to load CCL events from file", this.file.getAbsolutePath());
            }
        }
    }

    public synchronized void save(){
        if (!dirty) {
            return;
        }

        try {
            List records = new ArrayList();
            for (CclMessage msg : (ArrayList<CclMessage>) events) {
                records.add(msg.toString());
            }

            // The parent directory is created when needed, since FileOutputStream does not create
            // directories.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutput output = new ObjectOutputStream(bos);
            try {
                Logger.debugFormat(TAG, null, "Writing %d CCL events to file", records.size());
                output.writeObject(records.toArray());
            } finally {
                output.close();
            }
        } catch (Exception ex) {
            Logger.errorFormat(TAG, ex, "Failed to save CCL events to file: %s", file.getAbsolutePath());
        }
        dirty = false;
    }
}

/*
 * Runs the app under Robolectric as an interactive console. It starts SignInServer, registers
 * OtherApp as a file provider and launches LaunchActivity. A daemon thread then reads standard
 * input into a queue while the main loop waits on the host, so the app keeps running between
 * commands. Each command acts on one of these: the showing dialog or top activity's view tree, the
 * ShadowRendererWebView of the first WebView found there, DeviceStandIn, the active notifications,
 * or a pending document-open request. After each command the host settles and show prints the
 * screen, resetting the toast record and clearing host.outside, so each toast and outside intent
 * appears once. End of input is queued as "quit", which finishes all activities.
 */
package com.garrobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.blend.BlendShareFileActivity;
import com.garrobex.blend.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start (the host's part): runs the app under Robolectric on a tablet-sized screen with the
 * stand-ins, launches the launcher activity and reads short commands from standard input,
 * printing the visible screen after each. Run it with ./start; "help" lists the commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class Start {
    private static final String HELP = "commands: show | tap <id or text> | type <id or field> <text> | submit"
            + " | link <url> | js <Interface>.<method> [args; the word token is the bridge token]"
            + " | back | device accept|reject|push <json>|drop|set <key> <value>|event <sid> <eventid> <subject>"
            + " | notification <n> tap|swipe|<action label> | share <file> | pick <file>|cancel | help | quit";
    private final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true);
    private AndroidHost host;

    @Test
    public void run() throws Exception {
        SignInServer.start();
        Robolectric.buildContentProvider(OtherApp.class).create(OtherApp.AUTHORITY);
        host = new AndroidHost();
        host.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.garrobex.blend", LaunchActivity.class.getName()));
        show();
        // Input is read on its own thread so that the app keeps running while nobody types.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) {
                    lines.add(read);
                }
            } catch (java.io.IOException e) {
                out.println("input failed: " + e);
            }
            lines.add("quit");
        }, "start input");
        reader.setDaemon(true);
        reader.start();
        out.println(HELP);
        for (String line; (line = prompt(lines)) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (words[0].equals("quit")) {
                    break;
                } else if (words[0].equals("help") || words[0].isEmpty()) {
                    out.println(HELP);
                    continue;
                } else if (!command(words)) {
                    out.println("unknown command or target: " + line);
                    continue;
                }
            } catch (Exception e) {
                out.println("failed: " + e);
            }
            host.settle();
            show();
        }
        host.finishAll();
    }

    private String prompt(BlockingQueue<String> lines) {
        out.print("> ");
        while (lines.isEmpty()) {
            host.waitFor(() -> !lines.isEmpty(), 1000);
        }
        return lines.poll();
    }

    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "show":
                return true;
            case "tap": {
                View root = root();
                return root != null && tap(root, rest(words, 1));
            }
            case "type": {
                View view = find(words.length > 1 ? words[1] : "");
                String text = words.length > 2 ? words[2] : "";
                if (view instanceof EditText) {
                    ((EditText) view).setText(text);
                    return true;
                }
                ShadowRendererWebView page = page();
                if (page == null || words.length < 2) {
                    return false;
                }
                page.type(words[1], text);
                return true;
            }
            case "submit": {
                ShadowRendererWebView page = page();
                if (page == null) {
                    return false;
                }
                page.submitForm();
                return true;
            }
            case "back":
                if (dialog() != null) {
                    dialog().cancel();
                } else {
                    host.back();
                }
                return true;
            case "device":
                return device(words);
            case "link": {
                ShadowRendererWebView page = page();
                if (page == null || words.length < 2) {
                    return false;
                }
                page.follow(words[1]);
                return true;
            }
            case "js":
                return script(words);
            case "notification":
                return notification(words);
            case "share":
                host.launch(new Intent(Intent.ACTION_SEND).setClassName("com.garrobex.blend", BlendShareFileActivity.class.getName())
                        .putExtra(Intent.EXTRA_STREAM, OtherApp.uri(rest(words, 1))));
                return true;
            case "pick": {
                Intent request = host.waitingFor(Intent.ACTION_OPEN_DOCUMENT);
                if (request == null || words.length < 2) {
                    return false;
                }
                boolean cancel = words[1].equals("cancel");
                host.answerOutside(request, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(OtherApp.uri(rest(words, 1))));
                return true;
            }
            default:
                return false;
        }
    }

    private boolean device(String[] words) throws Exception {
        DeviceStandIn device = DeviceStandIn.connected();
        String what = words.length > 1 ? words[1] : "";
        if (what.equals("drop")) {
            DeviceStandIn.dropTunnel();
            return true;
        }
        if (device == null) {
            out.println("no phone is connected");
            return true;
        }
        // set <key> <value> and event <sid> <eventid> <subject>: the last part may hold spaces.
        String[] args = words.length > 2 ? words[2].split("\\s+", what.equals("set") ? 2 : 3) : new String[0];
        if (what.equals("accept") || what.equals("reject")) {
            device.answerPairing(what.equals("accept"));
        } else if (what.equals("push") && words.length > 2) {
            device.push(words[2]);
        } else if (what.equals("set") && args.length == 2) {
            device.set(args[0], args[1]);
        } else if (what.equals("event") && args.length == 3) {
            device.addCalendarEvent(args[0], args[1], args[2],
                    java.time.LocalTime.now().withSecond(0).withNano(0).toString(), "", "");
        } else {
            return false;
        }
        return true;
    }

    /** Acts on the n-th notification of "show" as the shade would: a tap, a swipe or one of its actions. */
    private boolean notification(String[] words) throws Exception {
        StatusBarNotification[] shown = notifications();
        int n = words.length > 2 && words[1].matches("[0-9]+") ? Integer.parseInt(words[1]) : 0;
        if (n < 1 || n > shown.length) {
            return false;
        }
        Notification notification = shown[n - 1].getNotification();
        PendingIntent intent = words[2].equals("tap") ? notification.contentIntent
                : words[2].equals("swipe") ? notification.deleteIntent : null;
        for (int i = 0; intent == null && notification.actions != null && i < notification.actions.length; i++) {
            if (words[2].equalsIgnoreCase(notification.actions[i].title.toString())) {
                intent = notification.actions[i].actionIntent;
            }
        }
        // A swipe removes it, as does a tap on one that cancels itself.
        if (words[2].equals("swipe") || (words[2].equals("tap") && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)) {
            notificationManager().cancel(shown[n - 1].getTag(), shown[n - 1].getId());
        }
        if (intent != null) {
            intent.send();
        }
        return intent != null || words[2].equals("swipe");
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private StatusBarNotification[] notifications() {
        return shadowOf(notificationManager()).getActiveNotifications();
    }

    /** Calls a JavaScript interface method of the page as its script would. */
    private boolean script(String[] words) throws Exception {
        ShadowRendererWebView page = page();
        if (page == null || words.length < 2 || !words[1].contains(".")) {
            return false;
        }
        String[] name = words[1].split("\\.", 2);
        String[] args = words.length > 2 ? words[2].split("\\s+") : new String[0];
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("token")) {
                args[i] = page.prompt("", "blend:secure.bridge.request");
            }
        }
        out.println("returned: " + page.call(name[0], name[1], args));
        return true;
    }

    private static String rest(String[] words, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < words.length; i++) {
            text.append(i > from ? " " : "").append(words[i]);
        }
        return text.toString();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity top = host.top();
        return top == null ? null : top.getWindow().getDecorView();
    }

    private ShadowRendererWebView page() {
        View root = root();
        WebView web = root == null ? null : findWebView(root);
        return web == null ? null : (ShadowRendererWebView) Shadow.extract(web);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View find(String target) {
        View root = root();
        return root == null ? null : find(root, target);
    }

    /** Taps the visible view with the id name or text (or its nearest clickable parent); false if none. */
    public static boolean tap(View root, String target) {
        View view = find(root, target);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            return false;
        }
        view.performClick();
        return true;
    }

    private static View find(View view, String target) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (target.equalsIgnoreCase(idName(view))
                || (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void show() {
        Activity top = host.top();
        out.println("==== " + (top == null ? "(no screen: the app has ended)" : top.getClass().getSimpleName())
                + (dialog() != null ? " + dialog" : ""));
        View root = root();
        if (root != null) {
            print(root, "  ");
        }
        if (ShadowToast.shownToastCount() > 0) {
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        StatusBarNotification[] shown = notifications();
        for (int i = 0; i < shown.length; i++) {
            Notification notification = shown[i].getNotification();
            StringBuilder line = new StringBuilder("  notification " + (i + 1) + " (" + shown[i].getTag() + "/"
                    + shown[i].getId() + "): " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                line.append(" | ").append(notification.extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                        .append(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            for (int a = 0; notification.actions != null && a < notification.actions.length; a++) {
                line.append(" [").append(notification.actions[a].title).append(']');
            }
            out.println(line);
        }
        for (Intent intent : host.outside) {
            Intent wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            out.println("  (outside the app: " + intent + extras(intent)
                    + (wrapped == null ? "" : " wrapping " + wrapped + extras(wrapped)) + ")");
        }
        host.outside.clear();
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (!key.equals(Intent.EXTRA_INTENT)) {
                    text.append(text.length() == 0 ? " extras: " : ", ").append(key).append('=').append(extras.get(key));
                }
            }
        }
        return text.toString();
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String label = id == null ? "" : "[" + id + "] ";
        if (view instanceof WebView) {
            ShadowRendererWebView page = (ShadowRendererWebView) Shadow.extract(view);
            out.println(indent + label + "page " + page.currentUrl() + ": " + page.pageText());
            out.println(indent + "  form fields: " + page.fields());
            return;
        }
        if (view instanceof CompoundButton) {
            out.println(indent + label + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    + ((TextView) view).getText());
        } else if (view instanceof EditText) {
            out.println(indent + label + "input: " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                out.println(indent + label + text + (view.isClickable() ? "  (tap)" : ""));
            }
        } else if (view instanceof ProgressBar) {
            out.println(indent + label + "(working...)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** Another app's files, shared or picked by content URI: content://com.garrobex.stubs.files/<path on this machine>. */
    public static class OtherApp extends ContentProvider {
        static final String AUTHORITY = "com.garrobex.stubs.files";

        static Uri uri(String path) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(new File(path).getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(uri.getPath());
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Always null, so ContentResolver.getType reports no MIME type for any shared or picked
         * file, and code reading the type must cope with null.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert always returns null, and delete and update always
         * report zero rows, leaving the files on this machine unchanged.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

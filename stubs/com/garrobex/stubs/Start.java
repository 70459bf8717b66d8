package com.garrobex.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.blend.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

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
            + " | back | device accept|reject|push <json>|drop | help | quit";
    private final PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true);
    private AndroidHost host;

    @Test
    public void run() throws Exception {
        SignInServer.start();
        host = new AndroidHost();
        host.launch(new Intent(Intent.ACTION_MAIN).setClassName("com.garrobex.blend", LaunchActivity.class.getName()));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        out.println(HELP);
        for (String line; (line = prompt(in)) != null; ) {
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

    private String prompt(BufferedReader in) throws java.io.IOException {
        out.print("> ");
        return in.readLine();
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
        if (what.equals("accept") || what.equals("reject")) {
            device.answerPairing(what.equals("accept"));
        } else if (what.equals("push") && words.length > 2) {
            device.push(words[2]);
        } else {
            return false;
        }
        return true;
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
        for (Intent intent : host.outside) {
            out.println("  (outside the app: " + intent + ")");
        }
        host.outside.clear();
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
}

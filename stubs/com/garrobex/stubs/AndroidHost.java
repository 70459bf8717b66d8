/*
 * Runs the activities and services the app starts inside Robolectric: step() drains the main
 * looper, the queued service work and new activity starts, and settleUntil and waitFor repeat it
 * every 50 ms. A list of Screens serves as the back stack of the task, and a map of Running holds
 * the live services.
 */
package com.garrobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the Android system that Robolectric leaves to the test: it launches
 * the activities the app starts (task flags, singleTask, results back to the caller), runs the
 * services the app starts and binds (through ShadowHostContextImpl), and lets time pass while
 * background work ends. Intents for other apps are kept in {@link #outside}.
 */
public class AndroidHost {
    /** The host of the running test or start; ShadowHostContextImpl hands services to it. */
    public static volatile AndroidHost current;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<ComponentName, Running> services = new LinkedHashMap<>();
    /** Service work handed over from any thread (the page's bridge calls too), run on the main thread. */
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    /** Intents for activities of other apps (viewers, choosers, pickers). */
    public final List<Intent> outside = new ArrayList<>();
    private final Map<Intent, Screen> waitingOutside = new LinkedHashMap<>();
    /** The classes of the activities launched, in order. */
    public final List<Class<?>> launched = new ArrayList<>();
    private ShadowActivity anyShadow;
    private int startId;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private static final class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    public AndroidHost() {
        current = this;
    }

    /** Launches an activity of the app, as the launcher or another app would. */
    public Activity launch(Intent intent) {
        start(intent, -1);
        settle();
        return top();
    }

    /** The activity on top, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Presses the back key on the top activity. */
    public void back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
        }
        settle();
    }

    /** Lets the app run until it has been quiet for a second (at most 30 s). */
    public void settle() {
        settleUntil(() -> false, 30000);
    }

    /** Lets the app run until the condition holds or it has been quiet for a second. */
    public boolean settleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = step();
            if (condition.getAsBoolean()) {
                return true;
            }
            quiet = busy ? 0 : quiet + 1;
            if (quiet >= 20) {
                return false;
            }
            sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Waits (up to the timeout) for the condition, however quiet the app is. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    private boolean step() {
        // Work due on the main thread within the next five seconds keeps the app busy.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        boolean busy = next != 0 && next - SystemClock.uptimeMillis() < 5000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Runnable work; (work = pending.poll()) != null; ) {
            work.run();
            busy = true;
        }
        busy |= launchStarted();
        busy |= removeFinished();
        busy |= stopSelfStopped();
        return busy;
    }

    // ---- Activities ----

    private boolean launchStarted() {
        boolean any = false;
        while (anyShadow != null || !stack.isEmpty()) {
            ShadowActivity shadow = anyShadow != null ? anyShadow : shadowOf(top());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next == null) {
                break;
            }
            shadowOf(app).getNextStartedActivity();
            start(next.intent, next.requestCode);
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = null;
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                type = (Class<? extends Activity>) Class.forName(component.getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            outside.add(intent);
            if (requestCode >= 0 && top() != null) {
                waitingOutside.put(intent, new Screen(stack.get(stack.size() - 1).controller, requestCode, intent));
            }
            return;
        }
        // This clears the stack even without FLAG_ACTIVITY_NEW_TASK, which Android requires for
        // FLAG_ACTIVITY_CLEAR_TASK to take effect.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        int existing = indexOf(type);
        // With FLAG_ACTIVITY_CLEAR_TOP the existing activity always gets the new intent here;
        // Android, for a standard launch mode without FLAG_ACTIVITY_SINGLE_TOP, finishes and
        // recreates it instead.
        if (existing >= 0 && (singleTask(type) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            // One below the top was stopped when the next was started; it restarts before its new intent.
            boolean stopped = existing < stack.size() - 1;
            while (stack.size() > existing + 1) {
                destroy(stack.remove(stack.size() - 1));
            }
            ActivityController<? extends Activity> controller = stack.get(existing).controller;
            (stopped ? controller.restart() : controller.pause()).newIntent(intent).resume();
            return;
        }
        Activity previous = top();
        if (previous != null && !previous.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        launched.add(type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Screen(controller, requestCode, intent));
        controller.setup();
        anyShadow = shadowOf(controller.get());
        if (previous != null && !previous.isFinishing()) {
            screenOf(previous).controller.stop();
        }
    }

    private int indexOf(Class<? extends Activity> type) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass() == type && !stack.get(i).controller.get().isFinishing()) {
                return i;
            }
        }
        return -1;
    }

    private Screen screenOf(Activity activity) {
        for (Screen screen : stack) {
            if (screen.controller.get() == activity) {
                return screen;
            }
        }
        return null;
    }

    private boolean singleTask(Class<? extends Activity> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean removeFinished() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            destroy(screen);
            any = true;
            if (wasTop && !stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                below.controller.restart();
                if (screen.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(below.controller.get()).callOnActivityResult(screen.requestCode, shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                if (!below.controller.get().isFinishing()) {
                    below.controller.resume();
                }
            }
        }
        return any;
    }

    private void destroy(Screen screen) {
        Activity activity = screen.controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        try {
            screen.controller.pause().stop().destroy();
        } catch (IllegalStateException e) {
            screen.controller.destroy();
        }
    }

    /** Answers a request the app made to another app (a picker, say) with its result. */
    public void answerOutside(Intent request, int resultCode, Intent data) {
        Screen caller = waitingOutside.remove(request);
        shadowOf(caller.controller.get()).callOnActivityResult(caller.requestCode, resultCode, data);
        settle();
    }

    /** The newest request with the action that still waits for another app's answer, or null. */
    public Intent waitingFor(String action) {
        Intent found = null;
        for (Intent request : waitingOutside.keySet()) {
            if (action.equals(request.getAction())) {
                found = request;
            }
        }
        return found;
    }

    /** Finishes every activity, as when the task is removed. */
    public void finishAll() {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        settle();
    }

    // ---- Services (called by ShadowHostContextImpl on the main thread) ----

    void startService(Intent intent) {
        pending.add(() -> {
            Running running = running(intent);
            running.started = true;
            // Every start gets flags 0 here, whereas Android passes START_FLAG_REDELIVERY or
            // START_FLAG_RETRY on a redelivered or retried start.
            running.controller.withIntent(intent).startCommand(0, ++startId);
        });
    }

    void stopService(Intent intent) {
        pending.add(() -> {
            Running running = services.get(intent.getComponent());
            if (running != null) {
                running.started = false;
                destroyIfUnused(intent.getComponent(), running);
            }
        });
    }

    void bindService(Intent intent, ServiceConnection connection) {
        pending.add(() -> {
            Running running = running(intent);
            if (running.binder == null) {
                running.binder = running.controller.get().onBind(intent);
            }
            running.connections.add(connection);
            connection.onServiceConnected(intent.getComponent(), running.binder);
        });
    }

    void unbindService(ServiceConnection connection) {
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(services.entrySet())) {
            if (entry.getValue().connections.remove(connection)) {
                destroyIfUnused(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The running instance of a service of the app, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Running running = services.get(new ComponentName(app, type));
        return running == null ? null : (T) running.controller.get();
    }

    @SuppressWarnings("unchecked")
    private Running running(Intent intent) {
        Running running = services.get(intent.getComponent());
        if (running == null) {
            running = new Running();
            try {
                running.controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(intent.getComponent(), running);
        }
        return running;
    }

    private boolean stopSelfStopped() {
        boolean any = false;
        for (Map.Entry<ComponentName, Running> entry : new ArrayList<>(services.entrySet())) {
            Running running = entry.getValue();
            if (running.started && shadowOf(running.controller.get()).isStoppedBySelf()) {
                running.started = false;
                destroyIfUnused(entry.getKey(), running);
                any = true;
            }
        }
        return any;
    }

    private void destroyIfUnused(ComponentName component, Running running) {
        if (!running.started && running.connections.isEmpty()) {
            services.remove(component);
            running.controller.destroy();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

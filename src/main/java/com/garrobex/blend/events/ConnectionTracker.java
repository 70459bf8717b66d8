/*
 * Records the lifecycle of a connection session as ConnectionEvents in a per-account EventQueue,
 * saving the queue to disk after each event. open starts a session in Opening. reportConnected
 * moves it to Opened, suspend to Suspended and beginClosing to Closing, while reportDisconnected
 * or reportFailure end it in Closed. Reports are ignored unless a queue is open, most also check
 * the state, and each event's duration is measured from lastTransitionTime, which every report
 * resets.
 */
package com.garrobex.blend.events;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ConnectionTracker {
    private EventQueue queue;
    private File directory;
    private SessionState state;
    private long lastTransitionTime;
    private long pausedAt;
    /**
     * Queues are cached per account name, so reopening an account reuses its queue object instead
     * of creating a second one for the same file.
     */
    private Map queues = new HashMap();

    public ConnectionTracker(File directory) {
        this.directory = directory;
        state = SessionState.Closed;
    }

    /**
     * Returns whole seconds since the last transition and makes now the new reference point, so
     * two calls in a row give 0 the second time.
     */
    private long elapsedSeconds() {
        long now = System.currentTimeMillis();
        long seconds = (now - lastTransitionTime) / 1000;
        lastTransitionTime = now;
        return seconds;
    }

    public synchronized void close() {
        // Only a session in Opened, Suspended or Closing produces a disconnect event, so closing a
        // session that is still Opening records nothing. The queue stays cached in queues.
        if ((queue != null) && (state != SessionState.Closed)) {
            reportDisconnected();
        }
        queue = null;
    }

    public synchronized void reportFailure(ErrorCode error) {
        // Failures count only while Opening. error must be non-null, because a switch on a null
        // enum throws NullPointerException.
        if (queue != null && state == SessionState.Opening) {
            ConnectionEvent e = new ConnectionEvent(EventType.FAILED);
            e.setDuration(elapsedSeconds());

            // Errors without a case below keep cause code 1.
            long causeCode = 1;
            switch (error) {
                case PasswordAttemptsExceeded:
                    causeCode = 4;
                    break;
                case AuthenticationFailed:
                    causeCode = 5;
                    break;
                case UnexpectedResponseReceived:
                    causeCode = 6;
                    break;
                case PairingProcessFailed:
                    causeCode = 9;
                    break;
                case PairingRejected:
                    causeCode = 10;
                    break;
                case PairingDenied:
                    causeCode = 11;
                    break;
                case SipUnregistered:
                    causeCode = 17;
                    break;
                case ServiceNotInstalled:
                    causeCode = 20;
                    break;
                case ConnectionDisallowed:
                    causeCode = 21;
                    break;
                case ServiceGatewayTimedout:
                    causeCode = 22;
                    break;
                case ClientDisallowed:
                    causeCode = 24;
                    break;
                case DeviceVersionDeprecated:
                    causeCode = 28;
                    break;
                case DeviceVersionUnsupported:
                    causeCode = 29;
                    break;
                case TunnelGeneral:
                    causeCode = 30;
                    break;
                case TunnelDeviceUnavailable:
                    causeCode = 32;
                    break;
                case TunnelDeviceDeclined:
                    causeCode = 33;
                    break;
                case TunnelDeviceBusy:
                    causeCode = 34;
                    break;
                case TunnelDeviceIceFailed:
                    causeCode = 35;
                    break;
                case TunnelDeviceInviteFailed:
                    causeCode = 36;
                    break;
                case ServiceNotResponding:
                    causeCode = 38;
                    break;
                case DevicePolicyDisallowed:
                    causeCode = 39;
                    break;
                case ServiceDisabled:
                    causeCode = 40;
                    break;
            }

            e.setCauseCode(causeCode);
            queue.enqueue(e);
            queue.save();
            state = SessionState.Closed;
        }
    }

    public synchronized void open(String account) {
        // Closing first reports a disconnect for any live session, before the queue is replaced.
        close();
        if (queues.containsKey(account)) {
            queue = (EventQueue) queues.get(account);
        } else {
            queue = new EventQueue(directory, account);
            queues.put(account, queue);
        }
        // load replaces the queue's in-memory events with what is in the file, so the events are
        // read back from disk each time an account is opened.
        queue.load();
        lastTransitionTime = System.currentTimeMillis();
        state = SessionState.Opening;
    }

    public EventQueue getQueue() {
        return queue;
    }

    /**
     * Records a switch with the username as its cause and restarts the duration clock, without
     * checking or changing the state.
     */
    public synchronized void reportSwitch(String username) {
        if (queue != null) {
            ConnectionEvent e = new ConnectionEvent(EventType.SWITCHED);
            e.setDuration(elapsedSeconds());
            e.setCause(username);
            queue.enqueue(e);
            queue.save();
        }
    }

    public synchronized void markPaused() {
        if (queue != null) {
            pausedAt = System.currentTimeMillis();
        }
    }

    public synchronized void reportConnected() {
        if (queue != null) {
            long now = System.currentTimeMillis();
            // The duration excludes the time since markPaused, because (now - last) - (now -
            // pausedAt) equals pausedAt - last. For example, opened at 0 s, paused at 10 s and
            // connected at 25 s gives 10. If pausedAt predates this session the result is negative
            // and is clamped to 0.
            long timeBeforePause = now - lastTransitionTime;
            long actualTime = timeBeforePause - (now - pausedAt);
            long seconds = actualTime / 1000;
            if (seconds < 0) {
                seconds = 0;
            }
            lastTransitionTime = now;

            ConnectionEvent e = new ConnectionEvent(EventType.CONNECTED);
            e.setDuration(seconds);
            e.setCauseCode(1);
            queue.enqueue(e);
            queue.save();
            state = SessionState.Opened;
        }
    }

    public synchronized void suspend() {
        // Only an Opened session can be suspended, and other states are left as they are.
        if (queue != null && state == SessionState.Opened) {
            state = SessionState.Suspended;
        }
    }

    public synchronized void beginClosing() {
        // Closing is entered from any state, even Closed, and the following reportDisconnected
        // then uses cause code 1.
        if (queue != null) {
            state = SessionState.Closing;
        }
    }

    public synchronized void reportDisconnected() {
        if (queue != null &&
                (state == SessionState.Opened || state == SessionState.Suspended || state == SessionState.Closing)) {
            // The cause code follows the state being left: Suspended gives 2, Opened gives 7 and
            // Closing keeps 1.
            long causeCode = 1;
            switch (state) {
                case Suspended:
                    causeCode = 2;
                    break;
                case Opened:
                    causeCode = 7;
                    break;
            }

            ConnectionEvent e = new ConnectionEvent(EventType.DISCONNECTED);
            e.setDuration(elapsedSeconds());
            e.setCauseCode(causeCode);
            queue.enqueue(e);
            queue.save();
            state = SessionState.Closed;
        }
    }
}

package com.syrovia.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A hierarchical state machine. A state's parent is the state with its lowest non-zero hex digit
 * cleared (0x20111000 is a child of 0x20110000, which is a child of 0x20100000, and so on up to 0).
 * An event goes to the current state and then up through its parents while a handler returns 0;
 * the root (0) is asked last. A transition sends EXIT to each level it leaves, lowest first, and
 * ENTER to each level it enters, highest first, both with the transition's param and object.
 * Timers and posted events run on the looper of the thread that created the machine.
 */
public abstract class StateMachine implements Handler.Callback {
    public static final int ENTER = 0x7F0000F1;
    public static final int EXIT = 0x7F0000F2;
    public static final int TIMEOUT = 0x7F0000F3;
    public static final int TICK = 0x7F0000F4;
    public static final int AUX_TICK = 0x7F0000F5;
    public static final int EXTRA_TICK = 0x7F0000F6;

    public final String name;
    public final Handler handler;
    public int state;
    public int param;
    private int transitions;

    public StateMachine(String name) {
        this.name = name;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper(), this);
    }

    /** Handles one event for one level; 0 passes it on to the parent. */
    public abstract int onStateMessage(int state, int event, int param, Object obj);

    public static int parentOf(int state) {
        for (int shift = 0; shift < 32; shift += 4) {
            if (((state >>> shift) & 0xF) != 0) {
                return state & ~(0xF << shift);
            }
        }
        return 0;
    }

    /** True when the machine is in the given state or in one of its children. */
    public boolean isInState(int target) {
        for (int s = state; s != 0; s = parentOf(s)) {
            if (s == target) {
                return true;
            }
        }
        return false;
    }

    public int dispatch(int event, int param, Object obj) {
        for (int s = state; s != 0; s = parentOf(s)) {
            int result = onStateMessage(s, event, param, obj);
            if (result != 0) {
                return result;
            }
        }
        return onStateMessage(0, event, param, obj);
    }

    public void transitionTo(int target) {
        transitionWith(target, 0, null);
    }

    public void transitionWithArg(int target, int arg) {
        transitionWith(target, arg, null);
    }

    public void transitionWithObject(int target, Object obj) {
        transitionWith(target, 0, obj);
    }

    public void transitionWith(int target, int param, Object obj) {
        int id = ++transitions;
        int s = state;
        // Leaves every level that is not an ancestor of the target; the target itself is left and
        // entered again.
        while (s != 0 && (s == target || !isAncestorOrSelf(s, target))) {
            state = s;
            onStateMessage(s, EXIT, param, obj);
            if (id != transitions) {
                return;
            }
            s = parentOf(s);
        }
        int[] path = new int[8];
        int depth = 0;
        for (int t = target; t != s && t != 0; t = parentOf(t)) {
            path[depth++] = t;
        }
        state = s;
        for (int i = depth - 1; i >= 0; i--) {
            state = path[i];
            onStateMessage(path[i], ENTER, param, obj);
            if (id != transitions) {
                return;
            }
        }
    }

    private static boolean isAncestorOrSelf(int ancestor, int state) {
        for (int s = state; s != 0; s = parentOf(s)) {
            if (s == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void startTimer(int what, long delay) {
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, Math.max(0L, delay));
    }

    public void startTimeout(long delay) {
        startTimer(TIMEOUT, delay);
    }

    public void stopTimeout() {
        handler.removeMessages(TIMEOUT);
    }

    public void startTimer(long delay) {
        startTimeout(delay);
    }

    public void stopTimer() {
        stopTimeout();
    }

    public void startTick(long delay) {
        startTimer(TICK, delay);
    }

    public void stopTick() {
        handler.removeMessages(TICK);
    }

    public boolean isTickRunning() {
        return handler.hasMessages(TICK);
    }

    public void startStepTimer(long delay) {
        startTick(delay);
    }

    public void stopStepTimer() {
        stopTick();
    }

    public void startAuxTick(long delay) {
        startTimer(AUX_TICK, delay);
    }

    public void stopAuxTick() {
        handler.removeMessages(AUX_TICK);
    }

    public boolean isAuxTickRunning() {
        return handler.hasMessages(AUX_TICK);
    }

    public void startExtraTick(long delay) {
        startTimer(EXTRA_TICK, delay);
    }

    public void startStateTimer(long delay) {
        startExtraTick(delay);
    }

    public void stopStateTimer() {
        handler.removeMessages(EXTRA_TICK);
    }

    /** Queues an event for this machine; it is dispatched on the machine's looper. */
    public void postEvent(int event, int param, Object obj) {
        handler.sendMessage(handler.obtainMessage(event, param, 0, obj));
    }

    public void enqueueArg(int event, int arg) {
        postEvent(event, arg, null);
    }

    public void enqueueObject(int event, Object obj) {
        postEvent(event, 0, obj);
    }

    public void postTask(Runnable task) {
        handler.post(task);
    }

    /** Drops every queued event, timer and task. */
    public void clearMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message message) {
        dispatch(message.what, message.arg1, message.obj);
        return true;
    }
}

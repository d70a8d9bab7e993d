package com.syrovia.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A worker thread with its own message queue. Messages and tasks sent to it run one at a time on
 * that thread: onThreadStart first, then handleMessage for each message, onThreadStop last.
 */
public abstract class MessageLoop implements Handler.Callback {
    public final Monitor lock = new Monitor();
    public Handler workHandler;

    public void onThreadStart() {
    }

    /** Runs on the loop thread when it stops; also run directly when the thread failed to start. */
    public void onThreadStop() {
        synchronized (lock) {
            workHandler = null;
        }
    }

    public boolean isInitialized() {
        synchronized (lock) {
            return workHandler != null;
        }
    }

    /** Starts the thread with the given Java priority; true when it runs (or already ran). */
    public boolean startThread(int priority) {
        synchronized (lock) {
            if (workHandler != null) {
                return true;
            }
            // onThreadStart runs on the new thread before its loop takes the first message.
            HandlerThread thread = new HandlerThread(getClass().getSimpleName()) {
                @Override
                protected void onLooperPrepared() {
                    onThreadStart();
                }
            };
            thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority)));
            thread.start();
            if (thread.getLooper() == null) {
                return false;
            }
            workHandler = new Handler(thread.getLooper(), this);
            return true;
        }
    }

    /**
     * Stops the thread once the messages already queued have run; anything sent after that is
     * dropped.
     */
    public void quit() {
        Handler handler;
        synchronized (lock) {
            handler = workHandler;
        }
        if (handler != null) {
            handler.post(() -> {
                handler.getLooper().quit();
                onThreadStop();
            });
        }
    }

    private Handler handler() {
        synchronized (lock) {
            return workHandler;
        }
    }

    public boolean sendMessage(Message message) {
        Handler handler = handler();
        return handler != null && handler.sendMessage(message);
    }

    public boolean sendRequest(int what, int arg, Object obj) {
        Handler handler = handler();
        return handler != null && handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
    }

    public boolean sendEmpty(int what) {
        return sendRequest(what, 0, null);
    }

    public boolean sendArg(int what, int arg) {
        return sendRequest(what, arg, null);
    }

    public boolean sendObject(int what, Object obj) {
        return sendRequest(what, 0, obj);
    }

    public boolean post(Runnable task) {
        Handler handler = handler();
        return handler != null && handler.post(task);
    }

    public boolean postDelayed(Runnable task, long delay) {
        Handler handler = handler();
        return handler != null && handler.postDelayed(task, delay);
    }

    public void removeCallback(Runnable task) {
        Handler handler = handler();
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    public void removeAllMessages() {
        Handler handler = handler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}

/*
 * Wraps android.util.Log so each call first asks Log.isLoggable about its level and tag, and skips
 * formatting and output when that is off. error is the one method that logs unconditionally.
 * String.format runs only when arguments are given.
 */
package com.syrovia.common;

import android.util.Log;

/**
 * A tagged logger over android.util.Log. Each level is on when Log.isLoggable says so for the tag.
 */
public final class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    private boolean on(int level) {
        try {
            // Any Throwable from isLoggable, such as the one older releases raise for long tags,
            // counts as disabled, so the check itself never throws.
            return Log.isLoggable(tag, level);
        } catch (Throwable e) {
            return false;
        }
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is used as is, so a message holding a stray % is not parsed
        // as a format. With arguments, a bad format throws IllegalFormatException.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public boolean isEnabled() {
        // isEnabled and log are the debug level under other names.
        return isDebugEnabled();
    }

    public boolean isVerbose() {
        return on(Log.VERBOSE);
    }

    public boolean isDebugEnabled() {
        return on(Log.DEBUG);
    }

    public boolean isInfoEnabled() {
        return on(Log.INFO);
    }

    public boolean isWarnEnabled() {
        return on(Log.WARN);
    }

    public void log(String message) {
        debug(message);
    }

    public void verbose(String message) {
        if (isVerbose()) {
            Log.v(tag, message);
        }
    }

    public void verbosef(String format, Object... args) {
        if (isVerbose()) {
            Log.v(tag, format(format, args));
        }
    }

    public void debug(String message) {
        if (isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public void info(String message) {
        if (isInfoEnabled()) {
            Log.i(tag, message);
        }
    }

    public void infof(String format, Object... args) {
        if (isInfoEnabled()) {
            Log.i(tag, format(format, args));
        }
    }

    public void warn(String message) {
        if (isWarnEnabled()) {
            // String.valueOf turns a null message into the text "null".
            Log.w(tag, String.valueOf(message));
        }
    }

    public void warnf(String format, Object... args) {
        if (isWarnEnabled()) {
            Log.w(tag, format(format, args));
        }
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}

/*
 * Keeps one application context for the process, filled lazily from the running application when
 * init was never called. It counts started activities through lifecycle callbacks registered on
 * that application, and the count decides getAppState. Each change between zero and non-zero sends
 * message 0 to every registered handler. The class lock guards the context and the count, while
 * the copy-on-write handler list is walked outside it.
 */
package com.syrovia.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application context, its features, and whether one of its activities is visible. The
 * visibility handlers get an empty message each time the app turns visible or hidden.
 */
public final class AppHelper {
    public enum AppState {
        Visible, Hidden
    }

    public static final List<Handler> visibilityHandlers = new CopyOnWriteArrayList<>();
    private static Context appContext;
    private static int startedActivities;

    private AppHelper() {
    }

    /** The application context, found through the running application when nobody set it. */
    public static Context context() {
        synchronized (AppHelper.class) {
            if (appContext == null) {
                try {
                    // Reflection on the framework's hidden ActivityThread.currentApplication. Any
                    // failure, including a missing method, makes context() return null rather than
                    // throw.
                    Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                    if (app instanceof Application) {
                        // init takes the class lock again here, which works because Java monitors
                        // are reentrant.
                        init((Application) app);
                    }
                } catch (Throwable e) {
                    return null;
                }
            }
            return appContext;
        }
    }

    /** Keeps the application context and starts following its activities from now on. */
    public static void init(Context context) {
        synchronized (AppHelper.class) {
            // A repeated init with a context of the same application does nothing, so the
            // lifecycle callbacks are registered once per distinct application context.
            if (context == null || context.getApplicationContext() == appContext) {
                return;
            }
            appContext = context.getApplicationContext();
            // The count restarts at zero, so activities started before init are not counted until
            // they start again, and getAppState reports Hidden until then.
            startedActivities = 0;
            if (appContext instanceof Application) {
                ((Application) appContext).registerActivityLifecycleCallbacks(new VisibilityTracker());
            }
        }
    }

    public static AppState getAppState() {
        synchronized (AppHelper.class) {
            return startedActivities > 0 ? AppState.Visible : AppState.Hidden;
        }
    }

    public static void addVisibilityHandler(Handler handler) {
        if (handler != null && !visibilityHandlers.contains(handler)) {
            visibilityHandlers.add(handler);
        }
    }

    /** The printer has no link: nothing here holds on to it, so there is nothing to release. */
    public static void onPrinterIdle() {
    }

    private static boolean hasFeature(String feature) {
        Context context = context();
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isBleSupported() {
        return hasFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isUsbHostSupported() {
        return hasFeature(PackageManager.FEATURE_USB_HOST);
    }

    private static final class VisibilityTracker implements Application.ActivityLifecycleCallbacks {
        private static void change(int delta) {
            boolean changed;
            synchronized (AppHelper.class) {
                int before = startedActivities;
                // Clamped at zero, so a stop whose start came before init cannot drive the count
                // negative: 0 + (-1) stays 0, and changed is false.
                startedActivities = Math.max(0, before + delta);
                // Only crossings between zero and non-zero count. Going from 1 to 2 activities
                // sends nothing, while 1 to 0 or 0 to 1 sends one message to each handler.
                changed = (before > 0) != (startedActivities > 0);
            }
            if (changed) {
                for (Handler handler : visibilityHandlers) {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            change(1);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            change(-1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

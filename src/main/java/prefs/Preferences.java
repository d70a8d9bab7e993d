package prefs;

import android.content.Context;

import com.syrovia.common.AppHelper;

/**
 * The printer settings, kept in the app's shared preferences file "DzPrinter" under each key's
 * number.
 */
public final class Preferences {
    public static final String FILE = "DzPrinter";

    private Preferences() {
    }

    /** The setting's text, or null when it is not set or there is no application context. */
    public static String getString(int id) {
        Context context = AppHelper.context();
        if (context == null) {
            return null;
        }
        try {
            return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(String.valueOf(id), null);
        } catch (ClassCastException e) {
            return null;
        }
    }
}

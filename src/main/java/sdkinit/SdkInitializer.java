package sdkinit;

import com.syrovia.common.AppHelper;

/**
 * Prepares what the printer driver needs before a bridge obtains it: the application context,
 * with the app's visibility followed from then on.
 */
public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void initialize() {
        AppHelper.context();
    }
}

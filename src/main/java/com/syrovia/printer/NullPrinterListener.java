/*
 * Progress callback whose onProgress ignores every progress value and payload.
 */
package com.syrovia.printer;

public final class NullPrinterListener implements IDzPrinter.ProgressCallback
{
    @Override
    public final void onProgress(final IDzPrinter.GeneralProgress generalProgress, final Object o) {
    }
}

package support;

import com.syrovia.printer.DzPrinter;

/**
 * Releases the printer's wake lock once the delay after a job has passed.
 */
public final class WakeReleaseTask implements Runnable {
    private final DzPrinter printer;

    public WakeReleaseTask(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        printer.releaseWakeLock(true);
    }
}

package com.syrovia.printer;

/**
 * While a discovery runs, drops the devices that were not seen again in time, every 300 ms.
 */
public final class DiscoveryCheckTask implements Runnable {
    private final DzPrinter.DeviceCache cache;

    public DiscoveryCheckTask(DzPrinter.DeviceCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        DzPrinter printer = DzPrinter.instance;
        if (printer != null && printer.bondFsm != null && printer.bondFsm.isInState(134217728)) {
            cache.checkExpired();
            printer.postDelayed(this, 300L);
        }
    }
}

/*
 * Reports one BLE scan result that BleScanCallback accepted. The address goes into the printer's
 * device cache first, then out as an Info discovery through onPrinterDiscovery and then
 * notifyCallback.
 */
package com.syrovia.printer;

public final class BleDeviceFoundTask implements Runnable
{
    public BleScanCallback scanCallback;
    public ExtendedDzPrinter.PrinterAddress printerAddress;
    
    public BleDeviceFoundTask(final BleScanCallback scanCallback, final ExtendedDzPrinter.PrinterAddress printerAddress) {
        this.scanCallback = scanCallback;
        this.printerAddress = printerAddress;
    }
    
    @Override
    public final void run() {
        // Drops the result if leScanCallback was cleared after the task was posted.
        if (this.scanCallback.printer.leScanCallback != null) {
            this.scanCallback.printer.deviceCache.update(this.printerAddress, false);
            this.scanCallback.printer.onPrinterDiscovery(this.printerAddress, IDzPrinter.GeneralProgress.Info);
            this.scanCallback.printer.notifyCallback(IDzPrinter.GeneralProgress.Info, this.printerAddress);
        }
    }
}

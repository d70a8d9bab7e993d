/*
 * Reports one SPP discovery result that SppDiscoveryReceiver posted. The address is cached first,
 * then announced as Info through onPrinterDiscovery and then notifyCallback.
 */
package com.syrovia.printer;

public final class SppDeviceFoundTask implements Runnable
{
    public SppDiscoveryReceiver receiver;
    public ExtendedDzPrinter.PrinterAddress printerAddress;
    
    public SppDeviceFoundTask(final SppDiscoveryReceiver receiver, final ExtendedDzPrinter.PrinterAddress printerAddress) {
        this.receiver = receiver;
        this.printerAddress = printerAddress;
    }
    
    @Override
    public final void run() {
        // Does nothing if discoveryReceiver was cleared after the task was posted.
        if (this.receiver.printer.discoveryReceiver != null) {
            this.receiver.printer.deviceCache.update(this.printerAddress, false);
            this.receiver.printer.onPrinterDiscovery(this.printerAddress, IDzPrinter.GeneralProgress.Info);
            this.receiver.printer.notifyCallback(IDzPrinter.GeneralProgress.Info, this.printerAddress);
        }
    }
}

package com.syrovia.printer;

/**
 * Asks a connected printer again for the info groups that a broadcast named (bits 0 to 5 of its
 * type).
 */
public final class PrinterInfoTask implements Runnable {
    private final DzPrinter printer;
    private final IDzPrinter.PrinterInfo info;

    public PrinterInfoTask(DzPrinter printer, IDzPrinter.PrinterInfo info) {
        this.printer = printer;
        this.info = info;
    }

    @Override
    public void run() {
        if (printer.getPrinterState() == IDzPrinter.PrinterState.Connected && printer.dataChannel != null) {
            printer.queryPrinterInfo(info.deviceType);
        }
    }
}

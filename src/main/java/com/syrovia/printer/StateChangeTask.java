package com.syrovia.printer;

public final class StateChangeTask implements Runnable
{
    public DzPrinter printer;
    public String printerName;
    public IDzPrinter.PrinterState state;
    
    public StateChangeTask(final DzPrinter printer, final String printerName, final IDzPrinter.PrinterState state) {
        this.printer = printer;
        this.printerName = printerName;
        this.state = state;
    }
    
    /**
     * Passes the stored name and state to onChannelState on whichever thread runs this task.
     */
    @Override
    public final void run() {
        this.printer.onChannelState(this.printerName, this.state);
    }
}

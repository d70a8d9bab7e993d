package com.syrovia.printer;

import com.syrovia.data.DataChannel;

public final class StateChangeTask implements Runnable
{
    public DzPrinter printer;
    public DataChannel channel;
    public String printerName;
    public IDzPrinter.PrinterState state;
    
    public StateChangeTask(final DzPrinter printer, final DataChannel channel, final String printerName, final IDzPrinter.PrinterState state) {
        this.printer = printer;
        this.channel = channel;
        this.printerName = printerName;
        this.state = state;
    }
    
    /**
     * Passes the stored name and state to onChannelState on the printer's loop thread, unless the
     * channel was closed while the task waited.
     */
    @Override
    public final void run() {
        if (this.printer.dataChannel == this.channel) {
            this.printer.onChannelState(this.printerName, this.state);
        }
    }
}

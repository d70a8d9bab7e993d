/*
 * When run, moves the printer's bond state machine with event 16777216, argument 1 and progress
 * Success.
 */
package com.syrovia.printer;

public final class ConnectSuccessTask implements Runnable
{
    public DzPrinter printer;
    
    public ConnectSuccessTask(final DzPrinter printer) {
        this.printer = printer;
    }
    
    @Override
    public final void run() {
        this.printer.bondFsm.transitionWith(16777216, 1, IDzPrinter.GeneralProgress.Success);
    }
}

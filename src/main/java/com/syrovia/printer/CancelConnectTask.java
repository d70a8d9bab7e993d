package com.syrovia.printer;

import com.syrovia.common.ActivityTracker;

public final class CancelConnectTask implements Runnable
{
    public DzPrinter printer;
    
    public CancelConnectTask(final DzPrinter printer) {
        this.printer = printer;
    }
    
    /**
     * Acts only when ActivityTracker reports anything other than Visible. It then posts a main-FSM
     * message and reports the bond as Cancelled.
     */
    @Override
    public final void run() {
        if (ActivityTracker.getVisibility() != ActivityTracker.Visibility.Visible) {
            this.printer.mainFsm.postMessage(537001984);
            this.printer.bondFsm.postResult(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
        }
    }
}

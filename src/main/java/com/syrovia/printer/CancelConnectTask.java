package com.syrovia.printer;

import com.syrovia.common.AppHelper;

public final class CancelConnectTask implements Runnable
{
    public DzPrinter printer;
    
    public CancelConnectTask(final DzPrinter printer) {
        this.printer = printer;
    }
    
    /**
     * Acts only when AppHelper reports anything other than Visible. It then moves the main FSM to
     * the idle-disconnected state and ends bond work as Cancelled.
     */
    @Override
    public final void run() {
        if (AppHelper.getAppState() != AppHelper.AppState.Visible) {
            this.printer.mainFsm.transitionTo(537001984);
            this.printer.bondFsm.transitionWith(16777216, 0, IDzPrinter.GeneralProgress.Cancelled);
        }
    }
}

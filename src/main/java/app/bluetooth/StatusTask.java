package app.bluetooth;

/**
 * Runnable that moves the channel back to its idle state each time it runs.
 */
public final class StatusTask implements Runnable {
    public DataChannelBle printer;

    public StatusTask(DataChannelBle printer) {
        this.printer = printer;
    }

    @Override

    public final void run() {
        printer.transitionTo(16777216);
    }
}

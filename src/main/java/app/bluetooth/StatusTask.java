package app.bluetooth;

/**
 * Runnable that sends one fixed command to the channel each time it runs.
 */
public final class StatusTask implements Runnable {
    public DataChannelBle printer;

    public StatusTask(DataChannelBle printer) {
        this.printer = printer;
    }

    @Override

    public final void run() {
        printer.sendCommand(16777216);
    }
}

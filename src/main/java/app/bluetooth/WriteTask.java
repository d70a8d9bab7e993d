/*
 * Defers a BLE write until the task runs, then asks the channel to send, passing the stored
 * withResponse flag to sendData.
 */
package app.bluetooth;

public final class WriteTask implements Runnable {
    public DataChannelBle printer;

    public byte[] data;
    public boolean withResponse;

    public WriteTask(DataChannelBle printer, byte[] data, boolean withResponse) {
        this.printer = printer;
        this.data = data;
        this.withResponse = withResponse;
    }

    @Override
    public final void run() {
        printer.sendData(withResponse);
    }
}

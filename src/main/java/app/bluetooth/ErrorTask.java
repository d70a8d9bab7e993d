package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class ErrorTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public ErrorTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override

                    public final void run() {
        // Ignores a stale GATT; otherwise forwards the status as event 257.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.handleGattEvent(
                    257,
                    status,
                    null
            );
        }
    }
}

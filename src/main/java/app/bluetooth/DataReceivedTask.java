package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class DataReceivedTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public byte[] data;

    public DataReceivedTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, byte[] data) {
        this.callback = callback;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards received bytes as event 258 with status 0.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.handleGattEvent(
                    258,
                    0,
                    data
            );
        }
    }
}

package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class ReadCharacteristicTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int value;

    public ReadCharacteristicTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status, int value) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards status and read value as event 5.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.handleGattEvent(
                    5,
                    status,
                    value
            );
        }
    }
}

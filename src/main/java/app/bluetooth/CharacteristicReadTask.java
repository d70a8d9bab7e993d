/*
 * Defers a characteristic read result until run time. It keeps the GATT and the read status and
 * passes only the status on, with no payload, so the value that was read does not travel through
 * this task.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicReadTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public CharacteristicReadTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards the characteristic read status as event 6.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    6,
                    status,
                    null
            );
        }
    }
}

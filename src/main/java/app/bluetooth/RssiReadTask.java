/*
 * Keeps an RSSI reading and its status together with the GATT that produced them, and hands both
 * on when run. The RSSI value goes in the third argument, where the other GATT tasks here pass
 * bytes or null.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class RssiReadTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int value;

    public RssiReadTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status, int value) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.value = value;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards the status and the remote RSSI as event 5.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    5,
                    status,
                    value
            );
        }
    }
}

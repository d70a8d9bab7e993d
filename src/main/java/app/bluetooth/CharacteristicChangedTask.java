/*
 * Carries one characteristic-changed notification, with its GATT and bytes, from the callback that
 * captured it to the moment it runs. The current-GATT test is made in run, so a connection
 * replaced in between drops the bytes.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicChangedTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public byte[] data;

    public CharacteristicChangedTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, byte[] data) {
        this.callback = callback;
        this.gatt = gatt;
        this.data = data;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards the changed characteristic bytes as event 258 with status 0.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    258,
                    0,
                    data
            );
        }
    }
}

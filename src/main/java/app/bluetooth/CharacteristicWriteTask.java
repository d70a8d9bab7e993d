/*
 * Carries a characteristic-write result from a GATT callback into a Runnable. When the task runs,
 * the result reaches the channel's dispatch only if the GATT it came from is still the channel's
 * current one.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class CharacteristicWriteTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    /**
     * GATT status code of the write, passed unchanged as dispatch's second argument.
     */
    public int status;

    public CharacteristicWriteTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override

                    public final void run() {
        // Ignores a stale GATT; otherwise forwards the characteristic write status as event 257.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    257,
                    status,
                    null
            );
        }
    }
}

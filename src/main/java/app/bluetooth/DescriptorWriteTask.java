/*
 * Carries a descriptor-write result from a GATT callback into a Runnable. When the task runs, it
 * reaches the channel only if the GATT is still the current one.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class DescriptorWriteTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    /**
     * GATT status code of the descriptor write, forwarded unchanged.
     */
    public int status;

    public DescriptorWriteTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        // Ignores a stale GATT; otherwise forwards the descriptor write status as event 3.
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    3,
                    status,
                    null
            );
        }
    }
}

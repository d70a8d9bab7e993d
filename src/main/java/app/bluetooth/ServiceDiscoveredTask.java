/*
 * Carries a service-discovery result from a GATT callback into a Runnable that dispatches it as
 * event 2 with the GATT status. A result from a GATT that is no longer current is dropped.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class ServiceDiscoveredTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;

    public ServiceDiscoveredTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        if (callback.printer.isCurrentGatt(gatt)) {
            callback.printer.dispatch(
                    2,
                    status,
                    null
            );
        }
    }
}

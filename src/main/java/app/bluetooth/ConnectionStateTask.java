/*
 * Handles a connection-state change from a GATT callback, ignoring changes that belong to a GATT
 * that is no longer the channel's current one.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.syrovia.printer.IDzPrinter;

public final class ConnectionStateTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int newState;

    public ConnectionStateTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status, int newState) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        if (callback.printer.isCurrentGatt(gatt)) {
            // A successful change is dispatched as event 1 with the new state, and only a
            // non-disconnected state returns here. A failed status, or a success that reports
            // disconnection, falls through and marks the printer Disconnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.printer.dispatch(
                        1,
                        newState,
                        null
                );
                if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
            }
            callback.printer.onStateChanged(IDzPrinter.PrinterState.Disconnected);
        }
    }
}

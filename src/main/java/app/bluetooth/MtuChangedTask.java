/*
 * Applies an MTU change reported by a GATT callback, but only while that GATT is still the
 * channel's current one. On success it shrinks the write chunk to fit, then in either case
 * dispatches event 4 with the reported mtu.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;

public final class MtuChangedTask implements Runnable {
    public DataChannelBle.GattCallback callback;
    public BluetoothGatt gatt;
    public int status;
    public int mtu;

    public MtuChangedTask(DataChannelBle.GattCallback callback, BluetoothGatt gatt, int status, int mtu) {
        this.callback = callback;
        this.gatt = gatt;
        this.status = status;
        this.mtu = mtu;
    }

    @Override
    public final void run() {
        if (callback.printer.isCurrentGatt(gatt)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The 3 bytes are subtracted for the ATT header. With a reported mtu of 185 and
                // the channel's mtu still 23 as ConnectTask sets it, chunkSize becomes min(185,
                // 23) - 3 = 20.
                callback.printer.chunkSize = Math.min(mtu, callback.printer.mtu) - 3;
                if (DataChannelBle.LOG.isEnabled()) {
                    DataChannelBle.LOG.log("MyBluetoothGattCallback mPackageMTU is changed to " + callback.printer.chunkSize);
                }
                callback.printer.dispatch(
                        4,
                        0,
                        mtu
                );
            } else {
                // On failure chunkSize is left as it was, 257 goes in the status slot, and the
                // reported mtu is still passed.
                callback.printer.dispatch(
                        4,
                        257,
                        mtu
                );
            }
        }
    }
}

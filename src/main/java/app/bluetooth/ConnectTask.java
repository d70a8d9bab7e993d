/*
 * Records a newly opened device and GATT on the channel and resets its transfer settings to their
 * starting values, all under the channel's lock.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public final class ConnectTask implements Runnable {
    public DataChannelBle printer;
    public BluetoothDevice device;
    public BluetoothGatt gatt;

    public ConnectTask(DataChannelBle printer, BluetoothDevice device, BluetoothGatt gatt) {
        this.printer = printer;
        this.device = device;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        synchronized (printer) {
            printer.device = device;
            printer.gatt = gatt;
            printer.mtu = 23;
            // 20 is the starting mtu of 23 less 3 bytes, the same subtraction MtuChangedTask
            // applies later.
            printer.chunkSize = 20;
            // 写数据间隔
            printer.interval = 5;
        }
    }
}

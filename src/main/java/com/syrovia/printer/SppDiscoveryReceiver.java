/*
 * Handles Bluetooth discovery broadcasts while the printer has this receiver set. For found or
 * renamed devices it builds a PrinterAddress, with the rssi read from the intent, and posts an
 * SppDeviceFoundTask to the printer.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrovia.bluetooth.BluetoothUtils;

public final class SppDiscoveryReceiver extends BroadcastReceiver
{
    public final DzPrinter printer;
    
    public SppDiscoveryReceiver(final DzPrinter printer) {
        this.printer = printer;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (this.printer.discoveryReceiver != null) {
            final String action = intent.getAction();
            // Action names are matched ignoring case. A renamed device goes through the same path
            // as a found one and can be reported again.
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action) || BluetoothDevice.ACTION_NAME_CHANGED.equalsIgnoreCase(action)) {
                final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (DzPrinter.LOG.isDebugEnabled() && bluetoothDevice != null) {
                    DzPrinter.LOG.debug(String.format("SPP discovery: %s, %s, %s", bluetoothDevice.getName(), bluetoothDevice.getAddress(), BluetoothUtils.getAddressTypeOf(bluetoothDevice)));
                }
                // bluetoothDevice is passed on even when null, and only a non-null result from
                // scanResultOf is posted.
                final ExtendedDzPrinter.PrinterAddress address = DzPrinter.scanResultOf(bluetoothDevice, DzPrinter.readRssi(intent));
                if (address != null) {
                    this.printer.post(new SppDeviceFoundTask(this, address));
                }
            }
        }
    }
}

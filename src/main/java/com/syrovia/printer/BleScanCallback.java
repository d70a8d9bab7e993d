/*
 * Filters BLE scan results by signal strength and by BluetoothUtils.matchesNameFilter, turns each
 * kept device into a PrinterAddress and posts a BleDeviceFoundTask to the printer, which updates
 * the cache and listeners when it runs.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

public final class BleScanCallback implements BluetoothAdapter.LeScanCallback
{
    public final DzPrinter printer;
    
    public BleScanCallback(final DzPrinter printer) {
        this.printer = printer;
    }
    
    @Override
    public final void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        // rssi must lie from DzPrinter.rssiThreshold to 0 inclusive. With a threshold of -80,
        // readings of -85 or 3 are dropped and -60 is kept.
        if (bluetoothDevice != null && rssi >= DzPrinter.rssiThreshold && rssi <= 0) {
            final String name = bluetoothDevice.getName();
            if (BluetoothUtils.matchesNameFilter(name, null) && this.printer.leScanCallback != null) {
                if (DzPrinter.LOG.isDebugEnabled()) {
                    DzPrinter.LOG.debug(String.format("BLE discovery: %s, %s, %s", name, bluetoothDevice.getAddress(), BluetoothUtils.getAddressTypeOf(bluetoothDevice)));
                }
                final ExtendedDzPrinter.PrinterAddress address = DzPrinter.scanResultOf(bluetoothDevice, rssi);
                // A null result from scanResultOf posts nothing.
                if (address != null) {
                    this.printer.post(new BleDeviceFoundTask(this, address));
                }
            }
        }
    }
}

package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;

import com.syrovia.bluetooth.BluetoothUtils;

public final class PairDeviceTask implements Runnable
{
    public DzPrinter printer;
    public BluetoothDevice device;
    
    public PairDeviceTask(final DzPrinter printer, final BluetoothDevice device) {
        this.printer = printer;
        this.device = device;
    }
    
    /**
     * Uses the bond target's PIN for the pairing and does nothing when no bond target is set.
     * bondTarget is read once into a local before use.
     */
    @Override
    public final void run() {
        final DzPrinter.BondTarget bondTarget = this.printer.bondTarget;
        if (bondTarget != null) {
            BluetoothUtils.setPinString(this.device, bondTarget.pin);
        }
    }
}

package com.syrovia.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.syrovia.bluetooth.BluetoothUtils;

/**
 * Opens the SPP socket to the target printer on its own thread, since connecting blocks. A
 * connected socket goes to the printer's loop as 8388608; a failure as 9437184 with the device.
 */
public final class SppConnectTask implements Runnable {
    private final DzPrinter printer;

    public SppConnectTask(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        IDzPrinter.PrinterDevice target = printer.getConnectedDevice();
        BluetoothSocket socket = null;
        try {
            BluetoothDevice device = target == null ? null : BluetoothUtils.getRemoteDeviceFromDefaultAdapter(target.address);
            if (device != null) {
                BluetoothUtils.cancelDiscovery();
                socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
                socket.connect();
                printer.sendObject(8388608, socket);
                return;
            }
        } catch (Throwable e) {
            DzPrinter.LOG.warn("SppConnectTask: " + e);
        }
        BluetoothUtils.closeSocket(socket);
        printer.sendObject(9437184, target);
    }
}

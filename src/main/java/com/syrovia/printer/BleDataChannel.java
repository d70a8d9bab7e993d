package com.syrovia.printer;

import android.content.Context;

import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

import app.bluetooth.DataChannelBle;

/**
 * The BLE channel of a printer: its state, packets, write results and signal strength go to the
 * printer.
 */
public final class BleDataChannel extends DataChannelBle {
    private final DzPrinter printer;

    public BleDataChannel(DzPrinter printer, Context context) {
        super(context);
        this.printer = printer;
    }

    @Override
    public void open(PacketHandler.Listener listener) {
        if (listener != null) {
            setPacketListener(listener);
        }
    }

    @Override
    public void setPrinterState(IDzPrinter.PrinterState state) {
        printer.onChannelStateChanged(this, getAddress(), state);
    }

    @Override
    public void onStateChanged(IDzPrinter.PrinterState state) {
        printer.onChannelStateChanged(this, getAddress(), state);
    }

    @Override
    public void onDataReceived(DataPacket packet) {
        printer.onChannelPacket(this, packet);
    }

    /** A finished write lets the print go on (10485760 with 1) or fails it (with 0). */
    @Override
    public void sendData(boolean success) {
        printer.sendArg(10485760, success ? 1 : 0);
    }

    /** The connected printer's signal strength, reported like a discovery result. */
    @Override
    public void notifyRssi(int rssi) {
        IDzPrinter.PrinterDevice device = printer.getConnectedDevice();
        if (device != null) {
            ExtendedDzPrinter.PrinterAddress address = new ExtendedDzPrinter.PrinterAddress(device, device.addressType, rssi);
            printer.post(() -> printer.onPrinterDiscovery(address, IDzPrinter.GeneralProgress.Info));
        }
    }
}

/*
 * Adapts a USB bulk link to the printer's channel interface. Opening claims the interface and
 * starts the read thread, and writes go out as bulk transfers. Each packet the read thread
 * assembles goes first to the printer and then to the listener given at open. A failed start or a
 * failed read reports the device as Disconnected.
 */
package com.syrovia.printer;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

import usb.UsbChannel;

/**
 * The USB channel of a printer: its packets and its loss go to the printer.
 */
public final class UsbDataChannel extends UsbChannel implements DataChannel {
    private final DzPrinter printer;
    private PacketHandler.Listener listener;

    public UsbDataChannel(DzPrinter printer, UsbDevice device, UsbDeviceConnection connection, Endpoints endpoints) {
        super(device, connection, endpoints);
        this.printer = printer;
    }

    @Override
    public void open(PacketHandler.Listener listener) {
        setPacketListener(listener);
        // When start fails, because there is no connection or the interface cannot be claimed, no
        // read thread exists, so the loss is reported here at once.
        if (!start()) {
            onReadFailed();
        }
    }

    @Override
    public void close() {
        stop();
    }

    @Override
    public String getAddress() {
        // close() clears the connection, so a closed channel has no address.
        return isOpen() ? device.getDeviceName() : null;
    }

    @Override
    public boolean write(byte[] data, int start, int count, boolean smallPackets) {
        // A null array, a count of zero or a count longer than the array returns false without any
        // transfer.
        return data != null && count > 0 && count <= data.length && writeBulk(data, start, count);
    }

    /** USB printers take whole writes, whatever the firmware. */
    @Override
    public boolean isOldFirmware(ExtendedDzPrinter.PrinterParam param) {
        return false;
    }

    @Override
    public boolean isAttributeEnabled(ExtendedDzPrinter.PrinterParam param) {
        // Bit 0 of supportedFlags alone decides.
        return (param.supportedFlags & 1) != 0;
    }

    @Override
    public void setPacketListener(PacketHandler.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onPacket(DataPacket packet) {
        printer.onChannelPacket(this, packet);
        // The listener is read into a local once, so one cleared by another thread between the
        // check and the call is not dereferenced.
        PacketHandler.Listener current = listener;
        if (current != null) {
            current.onPacket(packet);
        }
    }

    @Override
    public void onReadFailed() {
        // The device name is used directly, since getAddress() returns null once the channel is
        // closed.
        printer.onChannelStateChanged(this, device.getDeviceName(), IDzPrinter.PrinterState.Disconnected);
    }
}

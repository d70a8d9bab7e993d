/*
 * Wraps a connected Bluetooth SPP socket as a printer channel: each packet read from it and each
 * change of its link state goes to the owning printer, tagged with this channel so the printer can
 * tell it apart from other channels.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothSocket;

import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

import java.io.IOException;

import app.bluetooth.SocketPrinter;

/**
 * The SPP channel of a printer: its packets and its loss go to the printer.
 */
public final class SppDataChannel extends SocketPrinter {
    private final DzPrinter printer;

    public SppDataChannel(DzPrinter printer, BluetoothSocket socket) throws IOException {
        super(socket);
        this.printer = printer;
    }

    @Override
    public void open(PacketHandler.Listener listener) {
        // The listener is set before the reader thread starts, so it is already in place for the
        // first packet read.
        setPacketListener(listener);
        reader.start();
    }

    @Override
    public void onDataReceived(DataPacket packet) {
        printer.onChannelPacket(this, packet);
    }

    @Override
    public void onStateChanged(IDzPrinter.PrinterState state) {
        // getAddress() names the link whose state changed.
        printer.onChannelStateChanged(this, getAddress(), state);
    }
}

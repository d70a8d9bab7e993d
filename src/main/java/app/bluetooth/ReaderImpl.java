/*
 * Binds a StreamReader over a socket's input stream to its SocketPrinter: each parsed packet goes
 * to the printer's onDataReceived, and the reader's disconnect callback sets the printer to
 * Disconnected.
 */
package app.bluetooth;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.IDzPrinter;

import java.io.InputStream;

import stream.StreamReader;

public final class ReaderImpl extends StreamReader {
    public SocketPrinter owner;

    public ReaderImpl(SocketPrinter owner, InputStream input) {
        super(input);
        this.owner = owner;
    }

    @Override
    public final void onPacketReceived(DataPacket packet) {
        owner.onDataReceived(packet);
    }

    @Override
    public final void onDisconnected() {
        // 通道断开连接
        owner.onStateChanged(IDzPrinter.PrinterState.Disconnected);
    }
}

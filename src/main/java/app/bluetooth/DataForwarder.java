/*
 * Passes each packet the PacketHandler base delivers straight to the BLE channel's onDataReceived,
 * with no filtering here.
 */
package app.bluetooth;

import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

public final class DataForwarder extends PacketHandler {
    public DataChannelBle printer;

    public DataForwarder(DataChannelBle printer) {
        this.printer = printer;
    }

    @Override
    public final void onPacket(DataPacket tp) {
        printer.onDataReceived(tp);
    }
}

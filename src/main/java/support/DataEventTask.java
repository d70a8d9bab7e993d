package support;

import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzPrinter;

/**
 * Handles one received packet on the printer's loop thread, unless its channel was closed while
 * the packet waited.
 */
public final class DataEventTask implements Runnable {
    private final DzPrinter printer;
    private final DataChannel channel;
    private final DataPacket packet;

    public DataEventTask(DzPrinter printer, DataChannel channel, DataPacket packet) {
        this.printer = printer;
        this.channel = channel;
        this.packet = packet;
    }

    @Override
    public void run() {
        if (printer.dataChannel == channel) {
            printer.handlePacket(packet);
        }
    }
}

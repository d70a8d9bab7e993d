package support;

import com.syrovia.data.DataPacket;
import com.syrovia.printer.DzPrinter;

/**
 * Handles one received packet on the printer's loop thread.
 */
public final class DataEventTask implements Runnable {
    private final DzPrinter printer;
    private final DataPacket packet;

    public DataEventTask(DzPrinter printer, DataPacket packet) {
        this.printer = printer;
        this.packet = packet;
    }

    @Override
    public void run() {
        printer.handlePacket(packet);
    }
}

package com.syrovia.data;

import com.syrovia.printer.ExtendedDzPrinter;

/**
 * A link to a printer that carries framed packets both ways (Bluetooth SPP, BLE or USB).
 */
public interface DataChannel {
    /** Starts receiving; each packet also goes to the listener when one is given. */
    void open(PacketHandler.Listener listener);

    void close();

    /** The printer's address, or null once closed. */
    String getAddress();

    /** Writes count bytes from start; smallPackets asks for short pieces, as older firmware needs. */
    boolean write(byte[] data, int start, int count, boolean smallPackets);

    /** True for firmware dated before 20230704, which needs writes in small pieces. */
    boolean isOldFirmware(ExtendedDzPrinter.PrinterParam param);

    /** True when the printer's attribute flags say its buffer needs no waiting. */
    boolean isAttributeEnabled(ExtendedDzPrinter.PrinterParam param);

    void setPacketListener(PacketHandler.Listener listener);

    /** A channel that queues writes: idle, busy with one write, or full with one more waiting. */
    interface WriteSupport {
        int getWriteState();

        final class State {
            public static final int IDLE = 0;
            public static final int BUSY = 1;
            public static final int FULL = 2;

            private State() {
            }
        }
    }

    /** A channel that can watch the printer's signal strength. */
    interface RssiSupport {
        boolean setRssiMonitor(boolean on);
    }
}

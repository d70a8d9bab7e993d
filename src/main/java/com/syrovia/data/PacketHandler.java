/*
 * A byte-at-a-time state machine. Step 0 waits for a start byte, step 1 takes the command, steps 2
 * and 3 take the one- or two-byte length, step 4 fills the data, and step 5 reads the CRC byte,
 * but only while crcEnabled. Subclasses supply onPacket, and the optional listener is called after
 * it.
 */
package com.syrovia.data;

/**
 * Builds packets from the bytes a channel receives, one byte at a time, and hands each complete
 * packet to onPacket and to the listener. Bytes before a start character, and frames whose CRC
 * does not match, are dropped.
 */
public abstract class PacketHandler {
    public interface Listener {
        void onPacket(DataPacket packet);
    }

    private Listener listener;
    private byte[] frame = new byte[0];
    private int step;
    private byte command;
    private int length;
    private int filled;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void onPacket(DataPacket packet);

    public void append(byte b) {
        switch (step) {
            case 0:
                if (DataPacket.isStart(b)) {
                    step = 1;
                }
                return;
            case 1:
                command = b;
                step = 2;
                return;
            case 2:
                if ((b & 0x80) != 0) {
                    // A length byte with bit 7 set begins a two-byte length: 0x81 followed by 0x2C
                    // gives (1 << 8) | 0x2C = 300.
                    length = (b & 0x7f) << 8;
                    step = 3;
                    return;
                }
                // Bit 7 is clear here, so the signed byte is already 0 to 127.
                length = b;
                break;
            case 3:
                length |= b & 0xff;
                break;
            case 4:
                frame[filled++] = b;
                if (filled == length) {
                    finishData();
                }
                return;
            default:
                step = 0;
                byte[] header = header();
                // The sum covers the rebuilt command and length bytes, then the data, like
                // DataPacket.toBytes. The start byte is left out. A mismatch drops the frame
                // silently.
                if (DataPacket.crc8(DataPacket.crc8(0, header, 0, header.length), frame, 0, length) == (b & 0xff)) {
                    deliver();
                }
                return;
        }
        // A new array for each packet keeps a delivered packet's data from being overwritten by
        // the next frame.
        frame = new byte[length];
        filled = 0;
        step = 4;
        // With no data bytes, step 4 would never run, so the packet finishes at once.
        if (length == 0) {
            finishData();
        }
    }

    private byte[] header() {
        return length < 0x80 ? new byte[] {command, (byte) length} : new byte[] {command, (byte) (0x80 | (length >> 8)), (byte) length};
    }

    private void finishData() {
        if (DataPacket.crcEnabled) {
            step = 5;
        } else {
            step = 0;
            deliver();
        }
    }

    private void deliver() {
        DataPacket packet = new DataPacket(command, frame);
        onPacket(packet);
        // The listener is read once into a local so a setListener(null) in between cannot cause a
        // null call.
        Listener current = listener;
        if (current != null) {
            current.onPacket(packet);
        }
    }
}

package com.syrovia.data;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * One command or reply frame: a start character, the command byte, the data length, the data and,
 * while crcEnabled, a CRC-8 of command, length and data. A length under 0x80 takes one byte;
 * longer data takes two, the first with bit 7 set (at most 0x7FFF bytes).
 */
public final class DataPacket {
    public static final byte DEFAULT_START = 0x1F;
    public static final byte ALTERNATE_START = 0x7E;
    public static byte startChar = DEFAULT_START;
    public static boolean crcEnabled = false;

    public final byte command;
    public final byte[] data;

    public DataPacket(byte command, byte[] data) {
        this.command = command;
        this.data = data == null ? new byte[0] : data;
    }

    public static void useAlternateStart() {
        startChar = ALTERNATE_START;
    }

    public static void useDefaultStart() {
        startChar = DEFAULT_START;
    }

    public static boolean isAlternateStart() {
        return startChar == ALTERNATE_START;
    }

    public static boolean isStart(byte b) {
        return b == DEFAULT_START || b == ALTERNATE_START;
    }

    /** CRC-8, polynomial 0x07, over the given bytes continuing from crc. */
    public static int crc8(int crc, byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 5);
        out.write(startChar);
        out.write(command);
        if (data.length < 0x80) {
            out.write(data.length);
        } else {
            out.write(0x80 | (data.length >> 8));
            out.write(data.length & 0xff);
        }
        out.write(data, 0, data.length);
        if (crcEnabled) {
            byte[] frame = out.toByteArray();
            out.write(crc8(0, frame, 1, frame.length - 1));
        }
        return out.toByteArray();
    }

    /** Reads the data from the front, numbers low byte first; bytes past the end read as 0. */
    public final class Reader {
        private int position;

        public int remaining() {
            return Math.max(0, data.length - position);
        }

        public byte readByte() {
            if (position >= data.length) {
                position++;
                return 0;
            }
            return data[position++];
        }

        /** Two bytes, low first, as a signed short. */
        public short readShort() {
            int low = readByte() & 0xff;
            return (short) (low | (readByte() & 0xff) << 8);
        }

        /** Two bytes, low first, as an unsigned value. */
        public int readWord() {
            return readShort() & 0xffff;
        }

        /** Four bytes, low first. */
        public int readInt() {
            int low = readWord();
            return low | readWord() << 16;
        }

        public byte[] readFixed(int count) {
            byte[] bytes = new byte[count];
            for (int i = 0; i < count; i++) {
                bytes[i] = readByte();
            }
            return bytes;
        }

        /** Everything not read yet. */
        public byte[] readBytes() {
            return readFixed(remaining());
        }

        /** The whole data, whatever was read before. */
        public byte[] readRaw() {
            return data.clone();
        }

        /** Text up to a zero byte or the end, in the given charset. */
        public String readString(String charset) {
            int start = Math.min(position, data.length);
            int end = start;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            position = end + 1;
            return new String(data, start, end - start, Charset.forName(charset));
        }

        public String readText() {
            return readString("UTF-8");
        }
    }
}

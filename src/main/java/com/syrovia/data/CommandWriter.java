package com.syrovia.data;

import java.util.Arrays;

/**
 * Collects framed packets into one buffer, so a batch of commands goes out in a single write.
 */
public final class CommandWriter {
    public byte[] buffer = new byte[64];
    private int size;

    public int size() {
        return size;
    }

    public boolean putPacket(DataPacket packet) {
        byte[] bytes = packet.toBytes();
        if (size + bytes.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + bytes.length));
        }
        System.arraycopy(bytes, 0, buffer, size, bytes.length);
        size += bytes.length;
        return true;
    }

    public boolean putCommandData(byte command, byte[] data) {
        return putPacket(new DataPacket(command, data));
    }

    public boolean putCommand(byte command) {
        return putCommandData(command, new byte[0]);
    }

    public boolean putCommandArg(byte command, byte arg) {
        return putCommandData(command, new byte[] {arg});
    }

    public boolean putCommandArgs(byte command, byte arg1, byte arg2) {
        return putCommandData(command, new byte[] {arg1, arg2});
    }

    /** The bytes written so far. */
    public byte[] toBytes() {
        return Arrays.copyOf(buffer, size);
    }

    /** A piece of print data that is written whole, linked to the next piece of its job. */
    public static final class Chunk {
        public final byte[] data;
        private final int length;
        private Chunk next;

        public Chunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        public int length() {
            return length;
        }

        public Chunk next() {
            return next;
        }
    }

    /** The chunks of one print job, in order, and the job's id. */
    public static final class PrintJob {
        private static int lastId;
        private final int id;
        private Chunk first;
        private Chunk last;

        public PrintJob() {
            synchronized (PrintJob.class) {
                id = ++lastId;
            }
        }

        public int getId() {
            return id;
        }

        public void add(CommandWriter writer) {
            Chunk chunk = new Chunk(writer.toBytes(), writer.size());
            if (first == null) {
                first = chunk;
            } else {
                last.next = chunk;
            }
            last = chunk;
        }

        public boolean isEmpty() {
            return first == null;
        }

        public Chunk firstChunk() {
            return first;
        }
    }
}

package stream;

import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream on its own thread and turns its bytes into packets. The end of the stream, or a
 * read error, ends the thread and reports onDisconnected.
 */
public abstract class StreamReader extends PacketHandler implements Runnable {
    private final InputStream input;
    private Thread thread;

    public StreamReader(InputStream input) {
        this.input = input;
    }

    public abstract void onPacketReceived(DataPacket packet);

    public abstract void onDisconnected();

    @Override
    public final void onPacket(DataPacket packet) {
        onPacketReceived(packet);
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "StreamReader");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                for (int i = 0; i < count; i++) {
                    append(buffer[i]);
                }
            }
        } catch (IOException e) {
            // The link is gone.
        }
        onDisconnected();
    }
}

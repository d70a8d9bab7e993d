package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.syrovia.common.Logger;
import com.syrovia.data.PacketHandler;

import java.nio.ByteBuffer;

/**
 * A link to a USB printer over the bulk endpoints of one of its interfaces. Writes are bulk
 * transfers; a reading thread queues requests on the IN endpoint and turns what the printer sends
 * into packets.
 */
public abstract class UsbChannel extends PacketHandler implements Runnable {
    public static final Logger LOG = Logger.getLogger("Printer.UsbChannel");
    private static final int TIMEOUT_MS = 3000;

    /** The interface with a bulk endpoint each way. */
    public static final class Endpoints {
        public final UsbInterface usbInterface;
        public final UsbEndpoint input;
        public final UsbEndpoint output;

        public Endpoints(UsbInterface usbInterface, UsbEndpoint input, UsbEndpoint output) {
            this.usbInterface = usbInterface;
            this.input = input;
            this.output = output;
        }
    }

    public final UsbDevice device;
    private UsbDeviceConnection connection;
    private final Endpoints endpoints;
    private Thread reader;

    public UsbChannel(UsbDevice device, UsbDeviceConnection connection, Endpoints endpoints) {
        this.device = device;
        this.connection = connection;
        this.endpoints = endpoints;
    }

    /** The first interface with a bulk IN and a bulk OUT endpoint, or null. */
    public static Endpoints findEndpoints(UsbDevice device) {
        for (int i = 0; device != null && i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint input = null;
            UsbEndpoint output = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        input = input == null ? endpoint : input;
                    } else {
                        output = output == null ? endpoint : output;
                    }
                }
            }
            if (input != null && output != null) {
                return new Endpoints(usbInterface, input, output);
            }
        }
        return null;
    }

    /** Claims the interface and starts reading. */
    public boolean start() {
        UsbDeviceConnection current = connection;
        if (current == null || !current.claimInterface(endpoints.usbInterface, true)) {
            return false;
        }
        reader = new Thread(this, "UsbChannel");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public boolean writeBulk(byte[] data, int start, int count) {
        UsbDeviceConnection current = connection;
        while (current != null && count > 0) {
            int sent = current.bulkTransfer(endpoints.output, data, start, count, TIMEOUT_MS);
            if (sent <= 0) {
                return false;
            }
            start += sent;
            count -= sent;
        }
        return current != null;
    }

    public void stop() {
        UsbDeviceConnection current = connection;
        connection = null;
        if (current != null) {
            current.releaseInterface(endpoints.usbInterface);
            UsbMonitor.closeConnection(current);
        }
    }

    /** Called when reading fails while the channel is still open. */
    public abstract void onReadFailed();

    /** Reads with a queued request, one packet at a time, until the channel stops. */
    @Override
    public final void run() {
        UsbDeviceConnection current = connection;
        UsbRequest request = new UsbRequest();
        if (current == null || !request.initialize(current, endpoints.input)) {
            onReadFailed();
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(64, endpoints.input.getMaxPacketSize()));
        while (connection != null) {
            buffer.clear();
            if (!request.queue(buffer) || current.requestWait() != request) {
                if (connection != null) {
                    onReadFailed();
                }
                break;
            }
            for (int i = 0; i < buffer.position(); i++) {
                append(buffer.get(i));
            }
        }
        request.close();
    }
}

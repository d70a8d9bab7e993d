/*
 * Builds a USB printer device for Robolectric's USB shadows and drives it. The constructor puts
 * two endpoints, one printer-class interface and one configuration into a UsbDevice. plugIn and
 * pullOut add the device to, or remove it from, the shadow UsbManager and send the attach or
 * detach broadcast. serve joins the StandInPrinter to the connection the driver opened, and it
 * must be called only after that connection exists. Answers from the printer are retried until the
 * shadow accepts them.
 */
package com.syrovia.printer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.reflect.Proxy;

import standin.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a USB printer over Robolectric's USB shadows: a device with a bulk endpoint each way (or
 * none), plugged in and out by broadcast, and the stand-in printer on the connection the driver
 * opens. The shadow reads whole 64-byte packets, so the printer pads its answers with zeros, which
 * the driver's parser skips between frames.
 */
public final class UsbLink {
    public final UsbDevice device;
    public final StandInPrinter printer;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * With bulk false, only the IN endpoint changes, to an interrupt endpoint; OUT is bulk either
     * way, and both endpoints have a 64-byte maximum packet size.
     */
    public UsbLink(String name, boolean bulk) {
        // Under the USB standard, address 0x81 has the direction bit set and is the IN endpoint,
        // while 0x01 is OUT.
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x81),
                ClassParameter.from(int.class, bulk ? UsbConstants.USB_ENDPOINT_XFER_BULK : UsbConstants.USB_ENDPOINT_XFER_INT),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, 0x01),
                ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK), ClassParameter.from(int.class, 64),
                ClassParameter.from(int.class, 0));
        // The interface uses the standard USB printer class and holds the IN endpoint first, then
        // the OUT endpoint.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "label", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // UsbDevice is built through its hidden constructor, with the given name in the
        // product-name position. The serial-number reader is a proxy whose every method returns
        // null.
        device = ReflectionHelpers.callConstructor(UsbDevice.class, ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x0100), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Stand-in"),
                ClassParameter.from(String.class, name), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(IUsbSerialReader.class, (IUsbSerialReader) Proxy.newProxyInstance(
                        IUsbSerialReader.class.getClassLoader(), new Class<?>[] {IUsbSerialReader.class}, (p, m, a) -> null)),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        printer = new StandInPrinter(name, "00:00:00:00:00:00");
        printer.addressType = 4;
        // Declares the USB host system feature on the shadow package manager.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    private UsbManager manager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void plugIn(boolean permission) {
        // The permission flag is what the shadow manager reports for this device. The broadcast
        // carries the device as EXTRA_DEVICE.
        shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void pullOut() {
        // The device is removed before the broadcast, so a receiver that queries the manager no
        // longer finds it.
        shadowOf(manager()).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Puts the stand-in on the connection the driver opened. */
    public void serve(UsbDeviceConnection connection) {
        ShadowUsbDeviceConnection shadow = shadowOf(connection);
        // The printer reads what the driver writes from the shadow's outgoing stream. Its answers
        // go into this OutputStream, which feeds the shadow's incoming data.
        printer.serve(shadow.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte takes the padded path too, so it becomes one 64-byte packet.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                // Rounds the length up to a multiple of 64 and leaves the tail as zeros. For
                // example, 10 bytes give (10 + 63) / 64 * 64 = 64, and 65 bytes give 128.
                byte[] padded = new byte[(length + 63) / 64 * 64];
                System.arraycopy(bytes, offset, padded, 0, length);
                // writeIncomingData throws IllegalStateException until the shadow is reading. Each
                // failure waits 5 ms, and the exception is rethrown when try 201 fails, after 202
                // attempts and about a second.
                for (int tries = 0; ; tries++) {
                    try {
                        shadow.writeIncomingData(padded);
                        return;
                    } catch (IllegalStateException notReadingYet) {
                        if (tries > 200) {
                            throw notReadingYet;
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            // An interrupt ends the write quietly, so that packet is dropped.
                            return;
                        }
                    }
                }
            }
        });
    }
}

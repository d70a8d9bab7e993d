/*
 * Checks that the driver moves from a connected Bluetooth printer to a USB printer when one is
 * attached, prints over it, and goes back to the Bluetooth printer when it is detached. It also
 * checks that a USB device without permission, or without a bulk IN endpoint, leaves the driver
 * disconnected. Each test builds a PrinterHost for the Bluetooth side and a UsbLink for the USB
 * side, and the host is quit after every test. The USB side can only be served once the driver has
 * opened the device connection.
 */
package com.syrovia.printer;

import android.hardware.usb.UsbDeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import usb.UsbChannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DzPrinterUsbTest {
    /** A USB printer reports a name that the printer-name rules accept, like any other. */
    private static final String USB_NAME = "U10-105912345";
    private PrinterHost host;

    @After
    public void stop() {
        host.quit();
    }

    private DzPrinter driver() {
        return (DzPrinter) host.driver;
    }

    /**
     * Reads the private connection field of the driver's USB channel, so this gives null while the
     * data channel is any other kind, such as Bluetooth.
     */
    private UsbDeviceConnection connection() {
        return driver().dataChannel instanceof UsbDataChannel
                ? ReflectionHelpers.getField((UsbChannel) driver().dataChannel, "connection") : null;
    }

    /** Serves the USB channel once the driver has opened it and claimed its interface. */
    private void serveWhenOpen(UsbLink link) {
        // Polls for up to 5000 ms of fake time until both the connection and the shadow's outgoing
        // pipe exist, because serve reads from that pipe.
        assertTrue(PrinterHost.await(() -> connection() != null
                && ReflectionHelpers.getField(shadowOf(connection()), "outgoingDataPipedInputStream") != null, 5000));
        link.serve(connection());
    }

    @Test
    public void aPluggedInPrinterTakesOverPrintsAndGivesBackTheBluetoothOne() {
        UsbLink link = new UsbLink(USB_NAME, true);
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:AA");
        assertTrue(host.driver.connect(host.target()));
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));

        // The device is attached with permission while the Bluetooth printer is still connected.
        link.plugIn(true);
        serveWhenOpen(link);
        // The switch is complete only when the connected device is USB and the state is back to
        // Connected.
        assertTrue(PrinterHost.await(() -> IDzPrinter.PrinterDevice.isUsb(driver().getConnectedDevice())
                && host.driver.getPrinterState() == IDzPrinter.PrinterState.Connected, 10000));
        assertEquals(USB_NAME, host.driver.getPrinterInfo().deviceName);
        assertEquals(203, host.driver.getPrinterInfo().printDpi);

        assertTrue(host.driver.print(DzPrinterPrintTest.label("Over USB"), null));
        assertTrue(PrinterHost.await(() -> link.printer.pages().size() == 1, 20000));
        assertEquals(240, link.printer.pages().get(0).getWidth());

        // Clearing the events makes the Disconnected check below see only what follows the
        // pull-out, and newLink gives the Bluetooth side a fresh socket to reconnect over.
        host.events.clear();
        host.newLink();
        link.pullOut();
        assertTrue(PrinterHost.await(() -> host.events.contains("state Disconnected"), 5000));
        assertTrue(PrinterHost.await(() -> !IDzPrinter.PrinterDevice.isUsb(driver().getConnectedDevice())
                && host.driver.getPrinterState() == IDzPrinter.PrinterState.Connected, 20000));
        assertEquals(PrinterHost.SPP_NAME, host.driver.getPrinterInfo().deviceName);
    }

    @Test
    public void withoutPermissionOrBulkEndpointsNothingConnects() {
        UsbLink refused = new UsbLink(USB_NAME, true);
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:AB");
        // Without permission, the driver stays Disconnected after a second of fake time.
        refused.plugIn(false);
        PrinterHost.pass(1000);
        assertEquals(IDzPrinter.PrinterState.Disconnected, host.driver.getPrinterState());
        refused.pullOut();

        // With bulk false, UsbLink makes the IN endpoint an interrupt endpoint, so the driver must
        // not adopt a UsbDataChannel.
        UsbLink noBulk = new UsbLink("USB Other", false);
        noBulk.plugIn(true);
        PrinterHost.pass(1000);
        assertFalse(driver().dataChannel instanceof UsbDataChannel);
        assertEquals(IDzPrinter.PrinterState.Disconnected, host.driver.getPrinterState());
    }
}

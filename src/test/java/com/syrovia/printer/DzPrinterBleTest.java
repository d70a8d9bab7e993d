/*
 * Tests of the driver over a BLE GATT link, each connecting the host's driver to a BleLink at a
 * BLE printer address. A connect only counts as started once the link has a gatt and the driver's
 * DataChannelBle holds its own gatt; only then is accept called on the link. The tests check the
 * chunk size chosen for the link, that a page is sent in writes no larger than it, and how link
 * loss, refused writes and an unusable characteristic end things.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.DataChannelBle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DzPrinterBleTest {
    private PrinterHost host;
    private BleLink link;

    private void connect(boolean usable) {
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:99");
        // usable is passed to the link; false is used by the test where the connect must fail.
        link = new BleLink(PrinterHost.BLE_NAME, "00:11:22:33:77:01", usable);
        assertTrue(host.driver.connect(new IDzPrinter.PrinterDevice(PrinterHost.BLE_NAME, "00:11:22:33:77:01", IDzPrinter.AddressType.BLE)));
        assertTrue(PrinterHost.await(() -> link.gatt != null && ((DzPrinter) host.driver).dataChannel != null
                && ((DataChannelBle) ((DzPrinter) host.driver).dataChannel).gatt != null, 2000));
        link.accept();
    }

    @After
    public void stop() {
        host.quit();
    }

    @Test
    public void connectPrintAndLoseTheLinkOverGatt() {
        connect(true);
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));
        IDzPrinter.PrinterInfo info = host.driver.getPrinterInfo();
        assertEquals(PrinterHost.BLE_NAME, info.deviceName);
        assertEquals(384, info.printWidth);
        DataChannelBle channel = (DataChannelBle) ((DzPrinter) host.driver).dataChannel;
        // With the default link the driver settles on 180-byte chunks.
        assertEquals(180, channel.chunkSize);

        // Connect-time writes are cleared, so only the print's writes are counted below.
        link.writes.clear();
        Bitmap page = DzPrinterPrintTest.label("Over BLE");
        assertTrue(host.driver.print(page, null));
        assertTrue(PrinterHost.await(() -> host.events.contains("print Success"), 30000));
        assertEquals(1, link.printer.pages().size());
        assertEquals(page.getWidth(), link.printer.pages().get(0).getWidth());
        // More than ten writes, none over 180 bytes, shows the page was split into chunks no
        // larger than chunkSize.
        assertTrue(link.writes.size() > 10);
        assertTrue(link.writes.stream().allMatch(n -> n <= 180));

        link.drop();
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Disconnected, 2000));
    }

    @Test
    public void aRefusedMtuTakesTheNextOneAndARefusedWriteFailsThePrint() {
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:99");
        link = new BleLink(PrinterHost.BLE_NAME, "00:11:22:33:77:01", true);
        // The link's MTU limit is set before connect, and with it the chunk size is expected to be
        // 60.
        link.largestMtu = 100;
        host.driver.connect(new IDzPrinter.PrinterDevice(PrinterHost.BLE_NAME, "00:11:22:33:77:01", IDzPrinter.AddressType.BLE));
        assertTrue(PrinterHost.await(() -> link.gatt != null && ((DzPrinter) host.driver).dataChannel != null
                && ((DataChannelBle) ((DzPrinter) host.driver).dataChannel).gatt != null, 2000));
        link.accept();
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));
        assertEquals(60, ((DataChannelBle) ((DzPrinter) host.driver).dataChannel).chunkSize);

        // The printer stops taking writes in the middle of the page's data.
        assertTrue(host.driver.print(DzPrinterPrintTest.label("Refused"), null));
        // The test waits for StartCopy first, so the refusal falls in the middle of the page's
        // data.
        assertTrue(PrinterHost.await(() -> host.events.contains("print StartCopy"), 20000));
        shadowOf(link.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        // The refused data write fails the print, or the status query after it times out.
        assertTrue(PrinterHost.await(() -> host.events.stream().anyMatch(e -> e.startsWith("print Failed")), 20000));
        // A failed print leaves the printer with no page.
        assertTrue(link.printer.pages().isEmpty());
    }

    @Test
    public void withoutAUsableCharacteristicTheConnectFails() {
        // Even with an unusable characteristic, the gatt is reached and accept is called; the
        // connect then has to end by itself.
        connect(false);
        assertTrue(PrinterHost.await(() -> host.events.contains("state Disconnected"), 20000));
        assertEquals(IDzPrinter.PrinterState.Disconnected, host.driver.getPrinterState());
    }
}

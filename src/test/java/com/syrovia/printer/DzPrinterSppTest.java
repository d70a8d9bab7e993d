/*
 * Lifecycle tests of the driver over an SPP link: init and quit, connecting and reading the
 * printer's parameters, disconnect and reconnect, and the driver's own reconnect after link loss.
 * Each reconnect first calls newLink on the host, so the new attempt has a link to connect to.
 */
package com.syrovia.printer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DzPrinterSppTest {
    private PrinterHost host;

    @Before
    public void start() {
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:55");
    }

    @After
    public void stop() {
        host.quit();
    }

    @Test
    public void initStartsTheDriverAndQuitStopsIt() {
        // A newly made host leaves the driver initialized and Disconnected.
        assertTrue(host.driver.isInitialized());
        assertEquals(IDzPrinter.PrinterState.Disconnected, host.driver.getPrinterState());
        host.quit();
        assertFalse(host.driver.isInitialized());
        // Once quit, connect is refused, and init on the instance from getInstance(null) makes the
        // driver usable again for stop's quit.
        assertFalse(host.driver.connect(host.target()));
        assertTrue(DzPrinter.getInstance(null).init(RuntimeEnvironment.getApplication(), host));
    }

    @Test
    public void connectOverSppReadsThePrintersParameters() {
        assertTrue(host.driver.connect(host.target()));
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));
        // The state can read Connected before the listener's event is logged, so the event is
        // awaited too.
        assertTrue(PrinterHost.await(() -> host.events.contains("state Connected"), 1000));
        // The connect yields only Connecting and then Connected.
        assertEquals("[state Connecting, state Connected]", host.events.toString());
        IDzPrinter.PrinterInfo info = host.driver.getPrinterInfo();
        assertEquals(PrinterHost.SPP_NAME, info.deviceName);
        assertEquals(203, info.printDpi);
        assertEquals(384, info.printWidth);
        assertEquals("20240301", info.firmwareDate);

        // Every reply the stand-in gives lands in the parameters; the extended ones may come in
        // after Connected.
        DzPrinter driver = (DzPrinter) host.driver;
        assertTrue(PrinterHost.await(() -> !driver.getCurrentParams().deviceRemark.isEmpty(), 2000));
        ExtendedDzPrinter.PrinterParam params = driver.getCurrentParams();
        assertEquals("3.1", params.softwareVersion);
        assertEquals("Stand-in", params.manufacturer);
        assertEquals(PrinterHost.SPP_NAME + " alias", params.deviceAlias);
        assertEquals("remark", params.deviceRemark);
        assertEquals("00:11:22:33:44:55", params.deviceAddress);
        assertEquals(1, params.addressType);
        assertEquals(50, params.printLength);
        assertEquals(90, params.batteryLevel);
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(params.supportedGapTypes));
        // The buffer size from the printer is read as 4000.
        assertEquals(4000, driver.bufferSize);
    }

    @Test
    public void disconnectReconnectAndLinkLoss() throws Exception {
        assertTrue(host.driver.connect(host.target()));
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));

        host.driver.disconnect();
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Disconnected, 2000));

        host.newLink();
        // reconnect uses the last target, so it needs no device argument.
        assertTrue(host.driver.reconnect());
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));

        host.driver.disconnect();
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Disconnected, 2000));
        host.newLink();
        // reconnectSync blocks until the attempt ends, so it runs on another thread; the test
        // waits for it and then checks its result.
        CompletableFuture<Boolean> sync = CompletableFuture.supplyAsync(host.driver::reconnectSync);
        assertTrue(PrinterHost.await(sync::isDone, 10000));
        assertTrue(sync.get());

        // The printer drops the link: the driver reconnects by itself.
        host.events.clear();
        host.dropLink();
        // The link's end is seen by the reader thread in real time, within a second.
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Disconnected, 10000));
        host.newLink();
        // No connect call is made here: Connected comes from the driver's own reconnect onto the
        // new link.
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 30000));
        assertTrue(host.events.toString(), host.events.contains("state Disconnected"));
    }
}

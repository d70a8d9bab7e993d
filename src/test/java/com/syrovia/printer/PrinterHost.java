package com.syrovia.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.AppHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays what is around the driver in a test: a visible app, the Bluetooth adapter, and a stand-in
 * printer on the other end of the SPP socket. Records what the listener hears.
 */
public final class PrinterHost implements IDzPrinter.Listener {
    /** Printer names that pass the name rules: SPP, BLE and dual mode. */
    public static final String SPP_NAME = "B3S-105912345";
    public static final String BLE_NAME = "B21-125512345";
    public static final String DUAL_NAME = "D11-145412345";

    public final List<String> events = new CopyOnWriteArrayList<>();
    public final StandInPrinter printer;
    public final BluetoothDevice device;
    public final ExtendedDzPrinter driver;
    private ShadowBluetoothSocket link;

    public PrinterHost(String name, String address) {
        Context context = RuntimeEnvironment.getApplication();
        driver = DzPrinter.getInstance(null);
        AppHelper.init(context);
        Robolectric.buildActivity(Activity.class).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        printer = new StandInPrinter(name, address);
        newLink();
        driver.init(context, this);
    }

    /** A fresh socket with the stand-in on its other end, for the next connect. */
    public void newLink() {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID);
            // A real socket knows the device at its other end; the shadow's is not set.
            ReflectionHelpers.setField(socket, "mDevice", device);
            link = shadowOf(socket);
            printer.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The printer ends the current link, as when it is switched off. */
    public void dropLink() throws java.io.IOException {
        link.getInputStreamFeeder().close();
    }

    public IDzPrinter.PrinterDevice target() {
        return new IDzPrinter.PrinterDevice(printer.name, printer.address, IDzPrinter.AddressType.SPP);
    }

    /** Lets time pass on the fake clock, in steps, until the condition holds; false after ms. */
    public static boolean await(BooleanSupplier condition, long ms) {
        for (long spent = 0; spent <= ms; spent += 10) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets ms of fake time pass. */
    public static void pass(long ms) {
        await(() -> false, ms);
    }

    public boolean awaitState(IDzPrinter.PrinterState state, long ms) {
        return await(() -> driver.getPrinterState() == state, ms);
    }

    public void quit() {
        driver.quit();
        await(() -> !driver.isInitialized(), 1000);
    }

    @Override
    public void onStateChange(IDzPrinter.PrinterDevice device, IDzPrinter.PrinterState state) {
        events.add("state " + state);
    }

    @Override
    public void onProgressInfo(IDzPrinter.ProgressInfo info, Object value) {
        events.add("info " + info);
    }

    @Override
    public void onPrinterDiscovery(IDzPrinter.PrinterDevice device, Object result) {
        events.add("discovery " + (device == null ? null : device.name) + " " + result);
    }

    @Override
    public void onPrintProgress(IDzPrinter.PrinterDevice device, IDzPrinter.PrintPage page, IDzPrinter.PrintProgress progress,
                                Object detail) {
        events.add("print " + progress + (progress == IDzPrinter.PrintProgress.Failed ? " " + detail : ""));
    }
}

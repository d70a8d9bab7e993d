/*
 * Robolectric tests of printer discovery, pairing and name rules, each run against a fresh
 * PrinterHost that stop tears down. Discovery is driven by sending ACTION_FOUND broadcasts and by
 * calling the adapter's single LE scan callback by hand. Pairing is driven by setting the shadow
 * device's bond state and then broadcasting the bond change, so the driver gets the intents the
 * platform sends. The allow and deny name lists sit in static fields of BluetoothUtils. Each
 * preference change, and stop, nulls them, so the next check is made from the current preferences
 * and no test's lists leak into the next.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.config.PrinterKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import prefs.Preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryAndPairingTest {
    private PrinterHost host;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // LE is reported as supported before the host is built, so discovery can run an LE scan
        // next to the classic one.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host = new PrinterHost(PrinterHost.SPP_NAME, "00:11:22:33:44:88");
    }

    @After
    public void stop() {
        host.quit();
        // Both static lists are reset after quit, so a test that set name rules leaves none
        // behind.
        BluetoothUtils.allowedNames = null;
        BluetoothUtils.deniedNames = null;
    }

    private BluetoothDevice device(String name, String address, int type) {
        // Name and type are set on the shadow of the adapter's device for that address; the
        // driver's filters read both from it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * True only once the driver has made its bond machine and that machine is in the state checked
     * below; the null check covers the time before the machine exists.
     */
    private boolean bonding() {
        // The bond machine is made on the driver's thread, just after init returns.
        com.syrovia.common.StateMachine bond = ((DzPrinter) host.driver).bondFsm;
        return bond != null && bond.isInState(50331648);
    }

    private void found(BluetoothDevice device, short rssi) {
        // The RSSI goes in as a short, the type of EXTRA_RSSI, so getShortExtra on the receiving
        // side reads it back rather than a default.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    private void bondState(BluetoothDevice device, int state, int reason) {
        // The shadow's bond state is set before the broadcast, so a receiver that calls
        // getBondState sees the same state as the extra.
        shadowOf(device).setBondState(state);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra("android.bluetooth.device.extra.REASON", reason));
    }

    @Test
    public void discoveryFindsClassicAndBlePrintersAndEndsByItself() {
        BluetoothDevice classic = device(PrinterHost.DUAL_NAME, "00:11:22:33:55:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice ble = device(PrinterHost.BLE_NAME, "00:11:22:33:55:02", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice phone = device("Phone", "00:11:22:33:55:03", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        List<IDzPrinter.GeneralProgress> progress = new CopyOnWriteArrayList<>();
        // Each progress value is recorded, so the last one can be checked once the scan ends on
        // its own.
        assertTrue(((DzPrinter) host.driver).startDiscoveryWith(IDzPrinter.AddressType.DUAL, (p, target) -> progress.add(p)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The LE scan starts on the driver's thread, so the test waits for a registered callback
        // before feeding results into it.
        assertTrue(PrinterHost.await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 2000));
        assertTrue(adapter.isDiscovering());

        found(classic, (short) -50);
        // Phone is reported on both the classic and the LE path and is expected to be dropped both
        // times, which leaves two printers.
        found(phone, (short) -40);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(ble, -60, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(phone, -60, new byte[0]);
        assertTrue(PrinterHost.await(() -> host.driver.getDiscoveredPrinters().size() == 2, 1000));
        // Turning the events into a set checks which ones came; the size check that follows shows
        // there were exactly three, so nothing was reported twice and nothing for Phone.
        assertEquals(Set.of("discovery null Start", "discovery " + PrinterHost.DUAL_NAME + " Info",
                "discovery " + PrinterHost.BLE_NAME + " Info"), new LinkedHashSet<>(host.events));
        assertEquals(3, host.events.size());
        // The BLE entry keeps the signal value given to onLeScan, -60.
        Integer rssi = ((ExtendedDzPrinter.PrinterAddress) host.driver.getDiscoveredPrinters().stream()
                .filter(p -> ((IDzPrinter.PrinterDevice) p).name.equals(PrinterHost.BLE_NAME)).findFirst().get()).rssi;
        assertEquals(Integer.valueOf(-60), rssi);

        // The scan's time runs out: its caller hears Timeout, the listener a failed scan.
        assertTrue(PrinterHost.await(() -> host.events.contains("discovery null Failed"), 70000));
        // The caller's last progress value is Timeout, while the listener got "discovery null
        // Failed".
        assertEquals(IDzPrinter.GeneralProgress.Timeout, progress.get(progress.size() - 1));
        // Once the scan ends, the LE callback is unregistered and classic discovery is stopped
        // too.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectingToAnUnbondedPrinterPairsItWithItsPin() {
        // The device starts unbonded and createBond is made to succeed, so connect has to pair
        // first.
        shadowOf(host.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(host.device).setCreatedBond(true);
        assertTrue(host.driver.connect(host.target()));
        // The test waits until the bond machine is in its state and a PIN has been set on the
        // device.
        assertTrue(PrinterHost.await(() -> bonding() && shadowOf(host.device).getPin() != null, 2000));
        assertArrayEquals("0000".getBytes(), shadowOf(host.device).getPin());
        // Pairing request, BONDING, then BONDED, in the platform's order; Connected and the
        // DeviceBonded info are expected only after BONDED.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, host.device));
        bondState(host.device, BluetoothDevice.BOND_BONDING, 0);
        bondState(host.device, BluetoothDevice.BOND_BONDED, 0);
        assertTrue(host.awaitState(IDzPrinter.PrinterState.Connected, 10000));
        assertTrue(host.events.contains("info DeviceBonded"));
    }

    @Test
    public void aRefusedOrFailedPairingEndsTheConnect() {
        shadowOf(host.device).setBondState(BluetoothDevice.BOND_NONE);
        // With createBond failing, connect still returns true, but the attempt ends in
        // Disconnected.
        shadowOf(host.device).setCreatedBond(false);
        assertTrue(host.driver.connect(host.target()));
        assertTrue(PrinterHost.await(() -> host.events.contains("state Disconnected"), 2000));

        // Events are cleared so the next wait sees only the second attempt's Disconnected.
        host.events.clear();
        shadowOf(host.device).setCreatedBond(true);
        assertTrue(host.driver.connect(host.target()));
        assertTrue(PrinterHost.await(this::bonding, 2000));
        // A drop back to BOND_NONE with a nonzero reason while bonding counts as a refused pairing
        // and ends the connect.
        bondState(host.device, BluetoothDevice.BOND_NONE, 1);
        assertTrue(PrinterHost.await(() -> host.events.contains("state Disconnected"), 2000));
        assertEquals(IDzPrinter.PrinterState.Disconnected, host.driver.getPrinterState());
    }

    private void setting(int key, String value) {
        // The key is stored as its decimal string, and commit rather than apply writes it before
        // the next check reads it.
        context.getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE).edit().putString(String.valueOf(key), value).commit();
        BluetoothUtils.allowedNames = null;
        BluetoothUtils.deniedNames = null;
    }

    @Test
    public void nameRulesFromThePreferences() {
        // The SPP name parses as TYPE_OTHER, yet getAddressType still gives SPP for it.
        assertEquals(BluetoothUtils.ResultCode.TYPE_OTHER, BluetoothUtils.parseNameType(PrinterHost.SPP_NAME));
        assertEquals(BluetoothUtils.ResultCode.TYPE_BLE, BluetoothUtils.parseNameType(PrinterHost.BLE_NAME));
        assertEquals(BluetoothUtils.ResultCode.TYPE_DUAL, BluetoothUtils.parseNameType(PrinterHost.DUAL_NAME));
        assertEquals(IDzPrinter.AddressType.SPP, BluetoothUtils.getAddressType(PrinterHost.SPP_NAME));
        // A wrong check digit, a short code and a plain name are no printers.
        assertFalse(BluetoothUtils.isRecognizedName("B3S-105812345"));
        assertFalse(BluetoothUtils.isRecognizedName("B3S-1059123"));
        assertFalse(BluetoothUtils.isRecognizedName("Phone"));
        // With no lists set, both coded names pass.
        assertTrue(BluetoothUtils.isRecognizedName("P1-AB105712345"));
        assertTrue(BluetoothUtils.isRecognizedName("P1-CD105112345"));

        // The list holds one entry per line. With "AB" and "-CD", AB passes and CD is rejected.
        setting(PrinterKeys.KEY_ALLOWED_NAMES, "AB\n-CD");
        assertTrue(BluetoothUtils.isRecognizedName("P1-AB105712345"));
        assertFalse(BluetoothUtils.isRecognizedName("P1-CD105112345"));
        // A list that holds only exclusions does not narrow the other names: AB still passes and
        // only CD fails.
        setting(PrinterKeys.KEY_ALLOWED_NAMES, "-CD");
        assertTrue(BluetoothUtils.isRecognizedName("P1-AB105712345"));
        assertFalse(BluetoothUtils.isRecognizedName("P1-CD105112345"));
        setting(PrinterKeys.KEY_ALLOWED_NAMES, "-EF");
        assertTrue(BluetoothUtils.isRecognizedName("P1-CD105112345"));
        // A deny entry rejects CD even though the allow list "-EF" does not exclude it, and AB is
        // untouched.
        setting(PrinterKeys.KEY_DENIED_NAMES, "CD");
        assertFalse(BluetoothUtils.isRecognizedName("P1-CD105112345"));
        assertTrue(BluetoothUtils.isRecognizedName("P1-AB105712345"));

        // Empty strings remove both lists for the listing checks.
        setting(PrinterKeys.KEY_ALLOWED_NAMES, "");
        setting(PrinterKeys.KEY_DENIED_NAMES, "");
        BluetoothDevice a = device("A1-" + PrinterHost.SPP_NAME.substring(4), "00:11:22:33:66:01", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice z = device(PrinterHost.DUAL_NAME, "00:11:22:33:66:02", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice phone = device("Phone", "00:11:22:33:66:03", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The bonded set's order is z, phone, a, but a comes first in the result, so listPrinters
        // does not keep that order.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(z, phone, a));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        // Phone is left out, leaving two printers; with the filter "D11" one is left.
        List printers = BluetoothUtils.listPrinters(null, 1);
        assertEquals(2, printers.size());
        assertEquals(a.getName(), ((IDzPrinter.PrinterDevice) printers.get(0)).name);
        assertEquals(IDzPrinter.AddressType.DUAL, ((IDzPrinter.PrinterDevice) printers.get(1)).addressType);
        assertEquals(1, BluetoothUtils.listPrinters("D11", 1).size());
        assertNull(IDzPrinter.Printers.find("Nothing"));
    }
}

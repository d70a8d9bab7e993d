/*
 * Tests of driver parts that need no connection: packet framing and parsing, the nested state
 * machine, PrinterParam equality, and the choice of link from a device's name and bond state.
 * DataPacket keeps its start byte and CRC flag in static state, so defaults runs before and after
 * each test and keeps one test's settings out of the next.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.syrovia.common.StateMachine;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    @Before
    @After
    public void defaults() {
        DataPacket.useDefaultStart();
        DataPacket.crcEnabled = false;
    }

    /**
     * Every byte of every array goes through one handler, so junk bytes and frame bounds are found
     * from the byte stream, not from the array bounds.
     */
    private static List<DataPacket> parse(byte[]... frames) {
        List<DataPacket> packets = new ArrayList<>();
        PacketHandler handler = new PacketHandler() {
            @Override
            public void onPacket(DataPacket packet) {
                packets.add(packet);
            }
        };
        for (byte[] frame : frames) {
            for (byte b : frame) {
                handler.append(b);
            }
        }
        return packets;
    }

    @Test
    public void framesRoundTripAndBrokenFramesAreDropped() {
        byte[] big = new byte[300];
        big[299] = 9;
        byte[] small = new DataPacket((byte) 112, new byte[] {1, 2}).toBytes();
        // With the defaults a frame is start 0x1F, the command, a length byte and the data, with
        // no CRC: data {1, 2} gives five bytes.
        assertArrayEquals(new byte[] {0x1F, 112, 2, 1, 2}, small);
        DataPacket.useAlternateStart();
        DataPacket.crcEnabled = true;
        byte[] large = new DataPacket((byte) 0x21, big).toBytes();
        assertEquals((byte) 0x7E, large[0]);
        // A length of 300 does not fit in one byte: the byte after the command has its top bit set
        // and holds 1, which is 300 >> 8. Five framing bytes then sit around the 300 data bytes.
        assertEquals((byte) (0x80 | 1), large[2]);
        assertEquals(300 + 5, large.length);
        byte[] corrupt = new DataPacket((byte) 119, new byte[] {8, 0}).toBytes();
        // Flipping a bit in the corrupt frame's data makes its CRC check fail.
        corrupt[3] ^= 1;

        List<DataPacket> packets = parse(new byte[] {5, 6}, large, corrupt);
        // The two junk bytes and the corrupt frame are dropped, so only the large frame comes out.
        assertEquals(1, packets.size());
        assertEquals(0x21, packets.get(0).command);
        assertArrayEquals(big, packets.get(0).data);

        // CRC is turned off again because the small frame was built without one.
        DataPacket.crcEnabled = false;
        DataPacket.Reader reader = parse(small).get(0).new Reader();
        // readWord takes the low byte first: data 1, 2 reads as 0x0201. The next readByte, past
        // the end of the data, gives 0.
        assertEquals(0x0201, reader.readWord());
        assertEquals(0, reader.readByte());
    }

    @Test
    public void stateMachineEntersExitsAndPassesEventsUp() {
        List<String> log = new ArrayList<>();
        StateMachine machine = new StateMachine("test") {
            @Override
            public int onStateMessage(int state, int event, int param, Object obj) {
                String name = Integer.toHexString(state);
                if (event == ENTER || event == EXIT) {
                    log.add((event == ENTER ? "enter " : "exit ") + name + " " + param);
                } else {
                    log.add(event + " at " + name);
                }
                // Only event 7 at 0x20000000 is handled (return 1); every other call returns 0,
                // which sends the event on to the parent state.
                return event == 7 && state == 0x20000000 ? 1 : 0;
            }
        };
        // State ids nest by hex digit: 0x20110000 lies in 0x20100000, which lies in 0x20000000.
        // Entering from no state enters each level outermost first, and each gets argument 5.
        machine.transitionWithArg(0x20110000, 5);
        // Moving to the sibling 0x20120000 exits only 0x20110000; the shared parents stay entered,
        // and transitionTo passes 0.
        machine.transitionTo(0x20120000);
        // Event 7 climbs from the innermost state, through 20100000, to 20000000, which handles
        // it, so dispatch returns 1.
        assertEquals(1, machine.dispatch(7, 0, null));
        // isInState is also true for a state that encloses the current one.
        assertTrue(machine.isInState(0x20100000));
        machine.transitionTo(0x10000000);
        // Event 8 is handled nowhere and reaches the root state 0, so dispatch returns 0.
        assertEquals(0, machine.dispatch(8, 0, null));
        assertEquals(List.of("enter 20000000 5", "enter 20100000 5", "enter 20110000 5",
                "exit 20110000 0", "enter 20120000 0",
                "7 at 20120000", "7 at 20100000", "7 at 20000000",
                "exit 20120000 0", "exit 20100000 0", "exit 20000000 0", "enter 10000000 0",
                "8 at 10000000", "8 at 0"), log);
    }

    @Test
    public void printerParamsDifferOnEveryField() throws Exception {
        ExtendedDzPrinter.PrinterParam base = com.syrovia.data.ParamFactory.create(null);
        int fields = 0;
        // Each public instance field is set on its own clone; equals must then report a
        // difference, so equals has to compare every such field.
        for (Field field : ExtendedDzPrinter.PrinterParam.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            ExtendedDzPrinter.PrinterParam changed = base.clone();
            Class<?> type = field.getType();
            field.set(changed, type == int.class ? (Object) 7 : type == boolean.class ? (Object) true
                    : type == double.class ? (Object) 1.5 : type == String.class ? "x" : new int[] {1});
            assertFalse(field.getName(), base.equals(changed));
            fields++;
        }
        // The count pins the field list at 60, so adding a field fails this test until the number
        // is changed.
        assertEquals(60, fields);
        assertTrue(base.equals(base.clone()));
    }

    @Test
    public void theNameDecidesTheLink() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice dual = adapter.getRemoteDevice("00:11:22:33:44:03");
        IDzPrinter.AddressType spp = IDzPrinter.AddressType.SPP;

        // The requested type is always SPP, yet the result follows the name: SPP for the SPP name
        // and BLE for the BLE name.
        assertEquals(spp, link(PrinterHost.SPP_NAME, "00:11:22:33:44:01"));
        assertEquals(IDzPrinter.AddressType.BLE, link(PrinterHost.BLE_NAME, "00:11:22:33:44:02"));
        // An unbonded dual-mode printer goes over BLE; once bonded, the same printer goes over
        // SPP.
        assertEquals(IDzPrinter.AddressType.BLE, link(PrinterHost.DUAL_NAME, "00:11:22:33:44:03"));
        shadowOf(dual).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals(spp, link(PrinterHost.DUAL_NAME, "00:11:22:33:44:03"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // With LE support off, a BLE printer gets no target at all.
        assertNull(DzPrinter.createTarget(new IDzPrinter.PrinterDevice(PrinterHost.BLE_NAME, "00:11:22:33:44:02", spp), null));
    }

    private static IDzPrinter.AddressType link(String name, String address) {
        // The second argument is always null here; the link is read from the target's addressType.
        return DzPrinter.createTarget(new IDzPrinter.PrinterDevice(name, address, IDzPrinter.AddressType.SPP), null).addressType;
    }
}

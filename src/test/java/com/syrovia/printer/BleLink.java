/*
 * Plays a BLE printer on Robolectric's Bluetooth shadows for driver tests. The constructor builds
 * the GATT services and installs a connection interceptor. On each connectGatt, the interceptor
 * keeps the new BluetoothGatt, adds the services and wraps the app's callback in Relay. Relay
 * forwards every callback and pipes each characteristic write into printer.serve, recording its
 * length in writes. It also batches the printer's output into notifications on the main looper. A
 * test therefore connects through the driver, calls accept, and advances the main looper past the
 * 15 ms answer delay.
 */
package com.syrovia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.DataChannelBle;
import standin.StandInPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a BLE printer over Robolectric's GATT shadows: a service FFE0 whose FFE1 characteristic
 * takes writes and sends notifications, and the device information service. What the driver
 * writes goes to the stand-in printer; its answers come back as notifications once the phone has
 * stopped writing for a moment.
 */
public final class BleLink {
    public final StandInPrinter printer;
    public final BluetoothDevice device;
    /**
     * Holds one entry per onCharacteristicWrite, in order, so tests can compare the driver's chunk
     * sizes with the MTU.
     */
    public final List<Integer> writes = new CopyOnWriteArrayList<>();
    /** MTUs above this are refused. */
    public int largestMtu = 517;
    /**
     * Set by the interceptor on each connect and used by Relay when it sends notifications; null
     * until the driver connects.
     */
    public BluetoothGatt gatt;
    /**
     * The single FFE1 characteristic, shared by every connection; answer sets its value before
     * each notification.
     */
    private final BluetoothGattCharacteristic data;

    public BleLink(String name, String address, boolean usable) {
        // Declares FEATURE_BLUETOOTH_LE on the shadow package manager, so a check for BLE support
        // finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        printer = new StandInPrinter(name, address);
        printer.addressType = 2;
        // An unusable link offers only READ on the data characteristic, with neither
        // write-without-response nor notify.
        int properties = usable ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                : BluetoothGattCharacteristic.PROPERTY_READ;
        data = new BluetoothGattCharacteristic(UUID.fromString(DataChannelBle.toLongUuid("FFE1")), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client configuration descriptor is there so the driver can enable notifications by
        // writing to it.
        data.addDescriptor(new BluetoothGattDescriptor(DataChannelBle.CLIENT_CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(DataChannelBle.toLongUuid("FFE0")),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        BluetoothGattService info = new BluetoothGattService(UUID.fromString(DataChannelBle.toLongUuid("180A")),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable("2A24", "P-DF1"));
        info.addCharacteristic(readable("2A28", "1.0"));
        // Runs for each connectGatt on this device, so a reconnect replaces gatt and gets a new
        // Relay, which brings a new pipe and another serve call on the same printer.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.addDiscoverableService(info);
            // Lets the shadow accept enabling notifications on the data characteristic.
            shadow.allowCharacteristicNotification(data);
            // The app's callback is already set when the interceptor runs, so wrapping it here
            // puts Relay ahead of the app for every event.
            shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        });
    }

    private static BluetoothGattCharacteristic readable(String uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(DataChannelBle.toLongUuid(uuid)),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The two strings fill the standard model number (2A24) and software revision (2A28)
        // characteristics that the driver can read.
        characteristic.setValue(value);
        return characteristic;
    }

    /** The printer accepts the link the driver asked for. */
    public void accept() {
        // Both accept and drop report GATT_SUCCESS, so a drop looks to the driver like a clean
        // disconnect.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    public void drop() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Passes the shadow's callbacks on, handing each write to the printer and refusing large MTUs. */
    private final class Relay extends BluetoothGattCallback {
        /**
         * The driver's own callback, which receives each event after Relay has handled it.
         */
        private final BluetoothGattCallback app;
        /**
         * Bytes written by the driver enter here and come out of the PipedInputStream given to
         * serve; when the 8192-byte buffer is full, the writer blocks.
         */
        private final PipedOutputStream toPrinter = new PipedOutputStream();
        /**
         * Answers are posted to the main looper, so they arrive only when a test advances it.
         */
        private final Handler air = new Handler(Looper.getMainLooper());
        /**
         * Shared between the printer's output stream and answer, and both lock it.
         */
        private final List<byte[]> answers = new ArrayList<>();
        private final Runnable answer = this::answer;

        /** The printer answers once the phone has stopped writing for 15 ms. */
        private void answer() {
            // The batch is copied and cleared under the lock and delivered outside it, so output
            // that arrives meanwhile goes into the next batch.
            List<byte[]> ready;
            synchronized (answers) {
                ready = new ArrayList<>(answers);
                answers.clear();
            }
            // Each piece the printer wrote becomes one notification, in write order; pieces are
            // neither merged nor split.
            for (byte[] value : ready) {
                data.setValue(value);
                // Every notification reuses the one characteristic object, so the app must read
                // its value inside the callback, before the next setValue.
                app.onCharacteristicChanged(gatt, data);
            }
        }

        private void answerLater() {
            // Removing the pending run before posting restarts the 15 ms wait on each write and
            // each answer, so a burst of writes followed by replies yields one batch, 15 ms after
            // the last of them.
            air.removeCallbacks(answer);
            air.postDelayed(answer, 15);
        }

        Relay(BluetoothGattCallback app) {
            this.app = app;
            try {
                printer.serve(new PipedInputStream(toPrinter, 8192), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // A single byte goes through the array form and so becomes its own answer
                        // entry.
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] bytes, int offset, int length) {
                        synchronized (answers) {
                            // The bytes are copied because the caller may reuse its buffer once
                            // write returns.
                            answers.add(java.util.Arrays.copyOfRange(bytes, offset, offset + length));
                        }
                        answerLater();
                    }
                });
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // This callback follows each write, so the shadow's latest written bytes are this
            // write's payload.
            byte[] bytes = shadowOf(g).getLatestWrittenBytes();
            writes.add(bytes.length);
            try {
                // flush wakes a reader blocked on the pipe.
                toPrinter.write(bytes);
                toPrinter.flush();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Each write also restarts the wait, so the printer's replies go out only after 15 ms
            // with no writes.
            answerLater();
            // The app learns that the write completed only after its bytes are in the pipe.
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // An MTU above largestMtu reaches the app with GATT_FAILURE but with the requested
            // value unchanged: with the default, 517 passes and 518 fails.
            app.onMtuChanged(g, mtu, mtu > largestMtu ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}

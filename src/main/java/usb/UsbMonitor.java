/*
 * Turns USB attach, detach and permission broadcasts into two subclass callbacks, onDeviceAttached
 * and onDeviceDetached, for the devices that isSupported accepts. The constructor registers one
 * receiver on the application context, so the monitor listens from construction until close
 * unregisters it. An attach broadcast goes through requestPermission. That method reports the
 * device at once if permission is already held; otherwise it asks the system, whose answer comes
 * back as ACTION_USB_PERMISSION to the same receiver. The lookups and the static connection
 * helpers query UsbManager directly and return null when the manager or the permission is missing.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Follows USB printers being plugged in and out. A supported printer that is attached gets a
 * permission request; once permission is there, onDeviceAttached reports it.
 */
public abstract class UsbMonitor {
    /**
     * Serves both as the action of the permission request's broadcast and as an entry in the
     * receiver's filter, so the grant only reaches the receiver while the two match.
     */
    public static final String ACTION_USB_PERMISSION = "com.syrovia.printer.USB_PERMISSION";

    /**
     * The application context outlives any activity that built the monitor; registration and
     * unregistration both use it.
     */
    public final Context context;
    /**
     * One receiver handles all three actions, and it stays registered until close.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no device extra, or for an unsupported device, are dropped before the
            // action is checked, so detaching an unsupported device reports nothing.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isSupported(device)) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attach is not reported directly: it waits for permission, which
                // requestPermission either finds already held or asks for.
                requestPermission(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                onDeviceDetached(device);
            } else if (ACTION_USB_PERMISSION.equals(action) && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                // Reached only for a granted reply; a denied request ends here with no callback.
                onDeviceAttached(device);
            }
        }
    };

    public UsbMonitor(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // The overload that takes a receiver flag exists only from API 33; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Runs for a supported device once permission is held, either inside requestPermission or from
     * a granted permission broadcast, so repeated requests can report the same device again.
     */
    public abstract void onDeviceAttached(UsbDevice device);

    /**
     * Runs for each detach broadcast of a supported device, whether or not permission was ever
     * granted.
     */
    public abstract void onDeviceDetached(UsbDevice device);

    /** A printer has a bulk endpoint each way. */
    public boolean isSupported(UsbDevice device) {
        return UsbChannel.findEndpoints(device) != null;
    }

    /**
     * May return null, and each instance method below then gives up with null or no action.
     */
    private UsbManager manager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The first supported printer plugged in, or null. */
    public UsbDevice getAttachedDevice() {
        UsbManager manager = manager();
        if (manager == null) {
            return null;
        }
        // The map's iteration order decides which device counts as first when several supported
        // devices are plugged in.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (isSupported(device)) {
                return device;
            }
        }
        return null;
    }

    /** The supported printer with this device name, if needed only one the app may open. */
    public UsbDevice findDevice(String address, boolean withPermission) {
        UsbManager manager = manager();
        if (manager == null || address == null) {
            return null;
        }
        // The device list is keyed by device name, so address must be that name; an unknown name
        // gives null.
        UsbDevice device = manager.getDeviceList().get(address);
        // && binds tighter than ||, so hasPermission is asked only when withPermission is true.
        if (device == null || !isSupported(device) || withPermission && !manager.hasPermission(device)) {
            return null;
        }
        return device;
    }

    public void requestPermission(UsbDevice device) {
        UsbManager manager = manager();
        if (manager == null) {
            return;
        }
        // When permission is already held, no broadcast follows and onDeviceAttached runs
        // synchronously inside this call.
        if (manager.hasPermission(device)) {
            onDeviceAttached(device);
            return;
        }
        // setPackage makes the reply broadcast explicit to this app's package.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and grant extras that the receiver reads.
        // Request code 0 with an equal intent yields the same PendingIntent for every device.
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    public static UsbDeviceConnection openConnection(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without permission, openDevice is never attempted and the result is null, the same as
        // when the manager is missing.
        return manager == null || !manager.hasPermission(device) ? null : manager.openDevice(device);
    }

    public static void closeConnection(UsbDeviceConnection connection) {
        if (connection != null) {
            connection.close();
        }
    }

    public void close() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // catching it lets close run more than once.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered any more.
        }
    }
}

/*
 * Re-posts each Bluetooth broadcast as a task on the printer's loop, so adapter and bond changes
 * are handled there and not in onReceive. Adapter state broadcasts need no device. The bond and
 * pairing actions are dropped when the intent carries none.
 */
package support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrovia.printer.DzPrinter;

/**
 * Passes adapter state, bond state and pairing requests on to the printer's loop thread. A
 * pairing request is reported as bond state 10000.
 */
public final class StateReceiver extends BroadcastReceiver {
    private final DzPrinter printer;

    public StateReceiver(DzPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is read before the action is tested, so a missing device stops bond and pairing
        // broadcasts before anything is posted.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is used when the extra is absent.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            printer.post(() -> printer.onAdapterStateChanged(state));
        } else if (device == null) {
            return;
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            // The reason is read by its literal key and is 0 when absent.
            int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON", 0);
            printer.post(() -> printer.onBondStateChanged(device, state, reason));
        } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            // A pairing request carries no bond state, so 10000 tells it apart from real bond
            // states.
            printer.post(() -> printer.onBondStateChanged(device, 10000, 0));
        }
    }
}

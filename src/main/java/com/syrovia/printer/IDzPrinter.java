/*
 * Declares the printer driver's contract and the value types passed through it. PrinterDevice
 * identifies a printer by its address after StringUtils.normalize. equals, hashCode and the
 * address checks all use that form, so addresses that normalize to the same text are one key in
 * hash collections. History and Printers are static entry points that forward to the DzPrinter
 * singleton and to BluetoothUtils. Callbacks reach the caller through the Listener given to init.
 */
package com.syrovia.printer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.StringUtils;

import java.util.List;

import printdata.PrintData;

/**
 * A label printer reached over Bluetooth (SPP or BLE) or USB: connection, state, discovery and
 * printing, with the callbacks that report them.
 */
public interface IDzPrinter {

    enum AddressType {
        /**
         * ParamFactory stores value() as the int link type in PrinterParam and uses 0 when no type
         * is known.
         */
        SPP(1), BLE(2), DUAL(3), USB(4);

        private final int value;

        AddressType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** The type with this value, or null. */
        public static AddressType valueOf(int value) {
            for (AddressType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        public static boolean isBluetooth(AddressType type) {
            // USB and null both give false.
            return type == SPP || type == BLE || type == DUAL;
        }
    }

    enum PrinterState {
        Disconnected, Connecting, Connected, Connected2, Printing, Working;

        /** Disconnected, connecting, or connected in any way: listeners hear a change of group. */
        public int group() {
            // Connected, Connected2, Printing and Working all give 2, so moving among them does
            // not change the group.
            return this == Disconnected ? 0 : this == Connecting ? 1 : 2;
        }
    }

    enum GeneralProgress {
        Start, Info, Timeout, Cancelled, Failed, Success, Success2
    }

    enum PrintProgress {
        Connected, StartCopy, DataEnded, Success, Failed
    }

    enum PrintFailReason {
        Other, Cancelled, Timeout, EnvNotReady, LabelCanOpend, VolTooLow, VolTooHigh, TphNotFound, TphTooHot,
        CoverOpened, No_Paper, TphOpened, No_Ribbon, Unmatched_Ribbon, TphTooCold, Usedup_Ribbon, Usedup_Ribbon2,
        No_Label, Unmatched_Label, Usedup_Label, No_Ribbon2, Unmatched_Ribbon2
    }

    enum ProgressInfo {
        AdapterEnabling, AdapterEnabled, AdapterDisabled, DeviceBonding, DeviceBonded, DeviceUnbonded, DeviceLocateWrong
    }

    interface ProgressCallback {
        void onProgress(GeneralProgress progress, Object target);
    }

    interface Listener {
        void onStateChange(PrinterDevice device, PrinterState state);

        void onProgressInfo(ProgressInfo info, Object value);

        void onPrinterDiscovery(PrinterDevice device, Object result);

        void onPrintProgress(PrinterDevice device, PrintPage page, PrintProgress progress, Object detail);
    }

    /** A printer by name, address and the link it is reached on; equal when the address is. */
    class PrinterDevice implements Cloneable {
        /**
         * Its address is empty, so isValid is false for it.
         */
        public static final PrinterDevice DEFAULT = new PrinterDevice("", "", AddressType.SPP);

        public final String name;
        public final String address;
        public final AddressType addressType;

        public PrinterDevice(String name, String address, AddressType addressType) {
            this.name = name;
            this.address = address;
            this.addressType = addressType;
        }

        public PrinterDevice(String address, AddressType addressType) {
            // The name stays null here, and ParamFactory turns a null name into "".
            this(null, address, addressType);
        }

        public PrinterDevice(UsbDevice device) {
            // The device name serves as the address. The product name is preferred for display and
            // falls back to the device name.
            this(device.getProductName() != null ? device.getProductName() : device.getDeviceName(), device.getDeviceName(),
                    AddressType.USB);
        }

        public static boolean isUsb(PrinterDevice device) {
            return device != null && device.addressType == AddressType.USB;
        }

        public boolean isValid() {
            // Requires a non-empty address and a type. Only Bluetooth addresses must also pass
            // StringUtils.isValidAddress after normalizing, because USB addresses are device
            // names.
            return !StringUtils.isEmpty(address) && addressType != null
                    && (addressType == AddressType.USB || StringUtils.isValidAddress(StringUtils.normalize(address)));
        }

        public boolean isSameAddress(String other) {
            // Both sides are normalized before comparing, and null gives false.
            return other != null && getKey().equals(StringUtils.normalize(other));
        }

        public String getKey() {
            // equals and hashCode both go through this key, so they stay consistent.
            return StringUtils.normalize(address);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof String) {
                // A plain address string also compares equal to a device with that address.
                return isSameAddress((String) o);
            }
            return o instanceof PrinterDevice && isSameAddress(((PrinterDevice) o).address);
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public PrinterDevice clone() {
            try {
                // The fields are Strings and an enum, so this shallow copy shares nothing that can
                // change.
                return (PrinterDevice) super.clone();
            } catch (CloneNotSupportedException e) {
                // The class implements Cloneable, so this branch cannot be reached.
                throw new AssertionError(e);
            }
        }

        @Override
        public String toString() {
            return "PrinterDevice [name=" + name + ", address=" + address + ", addressType=" + addressType + "]";
        }
    }

    /** A bonded printer in a listing, ordered by its index. */
    class PrinterEntry extends PrinterDevice {
        public final String index;

        public PrinterEntry(String name, String address, AddressType addressType) {
            super(name, address, addressType);
            // The index is the name passed through StringUtils.normalize.
            this.index = StringUtils.normalize(name);
        }
    }

    /** What the printer reported about itself. */
    class PrinterInfo {
        public final int deviceType;
        public final String deviceName;
        public final String softwareVersion;
        public final String firmwareDate;
        public final String deviceAddress;
        public final int addressType;
        public final int printWidth;
        public final int printDpi;
        public final String manufacturer;
        public final String deviceAlias;
        public final String deviceRemark;
        public final int firmwareFlags;
        public final int capabilities;
        public final int supportedFlags;
        public final String chipId;

        /**
         * Fifteen positional parameters, with ints and Strings side by side. Swapping two of the
         * same type still compiles, so keep this order in step with fromIntent.
         */
        public PrinterInfo(int deviceType, String deviceName, String softwareVersion, String firmwareDate, String deviceAddress,
                           int addressType, int printWidth, int printDpi, String manufacturer, String deviceAlias,
                           String deviceRemark, int firmwareFlags, int capabilities, int supportedFlags, String chipId) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.softwareVersion = softwareVersion;
            this.firmwareDate = firmwareDate;
            this.deviceAddress = deviceAddress;
            this.addressType = addressType;
            this.printWidth = printWidth;
            this.printDpi = printDpi;
            this.manufacturer = manufacturer;
            this.deviceAlias = deviceAlias;
            this.deviceRemark = deviceRemark;
            this.firmwareFlags = firmwareFlags;
            this.capabilities = capabilities;
            this.supportedFlags = supportedFlags;
            this.chipId = chipId;
        }

        /** The info an intent carries in extras named as these fields; null without extras. */
        public static PrinterInfo fromIntent(Intent intent) {
            Bundle extras = intent == null ? null : intent.getExtras();
            // An intent without extras gives null rather than an all-default info.
            if (extras == null) {
                return null;
            }
            // Bundle.getInt gives 0 and getString gives null for any missing key, so a partial
            // intent still builds, with those defaults.
            return new PrinterInfo(extras.getInt("deviceType"), extras.getString("deviceName"), extras.getString("softwareVersion"),
                    extras.getString("firmwareDate"), extras.getString("deviceAddress"), extras.getInt("addressType"),
                    extras.getInt("printWidth"), extras.getInt("printDpi"), extras.getString("manufacturer"),
                    extras.getString("deviceAlias"), extras.getString("deviceRemark"), extras.getInt("firmwareFlags"),
                    extras.getInt("capabilities"), extras.getInt("supportedFlags"), extras.getString("chipId"));
        }
    }

    /** One page of a print: its data, the print options, and which copy under which page key. */
    class PrintPage {
        public final Object data;
        public final Bundle params;
        public final int copy;
        public final int pageKey;

        public PrintPage(Object data, Bundle params) {
            // A plain page is copy 0 under page key 0.
            this(data, params, 0, 0);
        }

        public PrintPage(Object data, Bundle params, int copy, int pageKey) {
            this.data = data;
            this.params = params;
            this.copy = copy;
            this.pageKey = pageKey;
        }

        public PrintPage withCopy(int copy, int pageKey) {
            // The new page shares the same data and params objects; only copy and pageKey differ.
            return new PrintPage(data, params, copy, pageKey);
        }

        @Override
        public String toString() {
            return "PrintPage [copy=" + copy + ", pageKey=" + pageKey + "]";
        }
    }

    /** The printers connected before. */
    final class History {
        private History() {
        }

        /** The printer the last connect asked for, or null. */
        public static PrinterDevice lastPrinter() {
            // Null while no DzPrinter instance exists.
            DzPrinter printer = DzPrinter.instance;
            return printer == null ? null : printer.getPendingDevice();
        }
    }

    /** The printer for a web page's bridge, and the printers it can name. */
    final class Printers {
        private Printers() {
        }

        /** The driver, created with the options in the bundle the first time. */
        public static IDzPrinter getInstance(Bundle options) {
            return DzPrinter.getInstance(options);
        }

        /** The bonded printers whose names pass the filter (";"-separated, null for all), sorted. */
        public static List list(String filter) {
            // The list is raw; find casts its elements to PrinterDevice.
            return BluetoothUtils.listPrinters(filter, 1);
        }

        /** The first bonded printer whose name passes the filter, or null. */
        public static PrinterDevice find(String filter) {
            List printers = list(filter);
            // An empty list gives null, otherwise the first entry in the order listPrinters
            // returns.
            return printers.isEmpty() ? null : (PrinterDevice) printers.get(0);
        }

        /** Whether deviceName is a printer's name that passes the filter printerName. */
        public static boolean matchesName(String printerName, String deviceName) {
            // The arguments are swapped when passed on: matchesNameFilter takes the device name
            // first and the filter second.
            return BluetoothUtils.matchesNameFilter(deviceName, printerName);
        }
    }

    /**
     * The listener given here receives the state, progress, discovery and print-progress callbacks
     * declared in Listener.
     */
    boolean init(Context context, Listener listener);

    void quit();

    boolean isInitialized();

    boolean connect(PrinterDevice device);

    boolean connectSync(PrinterDevice device);

    boolean reconnect();

    boolean reconnectSync();

    void disconnect();

    PrinterState getPrinterState();

    PrinterInfo getPrinterInfo();

    boolean startDiscovery();

    List getDiscoveredPrinters();

    boolean print(Bitmap bitmap, Bundle bundle);

    boolean printPages(PrintData pages, Bundle bundle);

    void cancel();

    void cancelTasks(int flags);
}

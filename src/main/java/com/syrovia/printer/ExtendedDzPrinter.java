/*
 * Adds three things to the printer interface: a listener with extra callbacks, a
 * discovered-address type and a snapshot of device parameters. PrinterAddress wraps a
 * PrinterDevice with the connection kind and signal strength seen during discovery, and its equals
 * builds on the base comparison. PrinterParam holds configuration from its constructor plus status
 * and counter fields set directly. Its three supported-value arrays are always copied on the way
 * in, and the read methods fill them from raw reply bytes taken as unsigned. Its equals covers
 * every field, and its clone is shallow, so a clone shares those arrays with the source.
 */
package com.syrovia.printer;

import com.syrovia.common.FormatOptions;
import com.syrovia.common.HexUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.data.CommandWriter;
import com.syrovia.data.ManuInfo;

import java.util.Arrays;

public interface ExtendedDzPrinter extends IDzPrinter
{
    /**
     * Callbacks beyond Listener: parameter-setting, bonding and print-data progress, the
     * manufacturing info, and parameter changes with both the old and the new value.
     */
    public static interface PrinterEventListener extends Listener
    {
        void onSetParamProgress(PrinterDevice address, GeneralProgress progress);
        
        void onPrinterManuInfoChanged(PrinterDevice address, ManuInfo info);
        
        /**
         * Unlike the other callbacks, this one names the print job rather than a printer device.
         */
        void onSendDataProgress(CommandWriter.PrintJob printInfo, GeneralProgress progress);
        
        void onBondProgress(PrinterDevice address, GeneralProgress progress);
        
        /**
         * Both snapshots are passed, so a listener can see which fields moved. PrinterParam.equals
         * counts status and counter fields too, so a change in batteryLevel alone makes the two
         * unequal.
         */
        void onPrinterParamChanged(PrinterDevice address, PrinterParam oldParam, PrinterParam newParam);
    }
    
    /**
     * rssi is an Integer, so it may be null. equals treats two nulls as equal and a null against a
     * number as different.
     */
    public static class PrinterAddress extends PrinterDevice
    {
        /**
         * Hides the inherited addressType field. Read through a PrinterDevice reference you get
         * the source device's value copied by the constructor, and through a PrinterAddress
         * reference the argument stored here; the two may differ.
         */
        public final AddressType addressType;
        /**
         * Boxed, so it can be null, and toString then shows the text null.
         */
        public final Integer rssi;
        
        /**
         * Copies only name, address and addressType from the given device. A null device throws
         * NullPointerException.
         */
        public PrinterAddress(final PrinterDevice address, final AddressType addressType, final Integer rssi) {
            // The inherited fields take the source's name, address and addressType. Only those
            // values are copied; the source object is not kept.
            super(address.name, address.address, address.addressType);
            this.addressType = addressType;
            this.rssi = rssi;
        }
        
        /**
         * The base comparison runs first and must pass. A plain PrinterDevice or String it accepts
         * counts as equal, ignoring addressType and rssi. Two PrinterAddress values must also
         * agree on addressType and rssi.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }
            try {
                if (!(o instanceof PrinterAddress)) {
                    // Reaching this line means super.equals accepted o. An accepted object of any
                    // other type still gives false.
                    return o instanceof PrinterDevice || o instanceof String;
                }
                final PrinterAddress printerAddress = (PrinterAddress)o;
                // Compares the hiding field, not the inherited addressType.
                if (this.addressType != printerAddress.addressType) {
                    return false;
                }
                // Uses Integer.equals rather than ==, so boxed values compare by value. For
                // example, 5 and 5 are equal, null and null are equal, and 5 and null are not.
                final Integer rssi = this.rssi;
                if (rssi == null) {
                    return printerAddress.rssi == null;
                }
                // Reached only with a non-null rssi on this side. It is false when the other rssi
                // is null or holds a different value.
                return !(printerAddress.rssi == null || !rssi.equals(printerAddress.rssi));
            }
            catch (Exception ex) {
                // Any runtime exception during the comparison is printed to standard error and
                // counts as unequal.
                ex.printStackTrace();
                return false;
            }
        }
        
        @Override
        public String toString() {
            // Shows the hiding addressType, not the inherited one.
            return "PrinterAddress [name=" + this.name + ", address=" + this.address + ", addressType=" + this.addressType + ", rssi=" + this.rssi + "]";
        }
    }
    
    /**
     * Snapshot of device settings, capabilities and status, under the names the printer's replies
     * fill. The constructor does not set the status, identity and counter fields, so they stay
     * false, 0, 0.0 or null until assigned directly.
     */
    public static class PrinterParam implements Cloneable
    {
        public boolean charging;
        public boolean paperSensorEnabled;
        public boolean autoCutEnabled;
        /**
         * Compared with != in equals, so a NaN here makes two separate snapshots unequal, while
         * 0.0 and -0.0 compare equal. batteryVoltage behaves the same way.
         */
        public double temperature;
        public double batteryVoltage;
        public String paperStatus;
        /**
         * toString joins the four uid parts high to low with no separator, so a null part appears
         * as the text null inside the joined value.
         */
        public String uidHigh;
        public String uidMidHigh;
        public String uidMidLow;
        public String uidLow;
        public String chipId;
        public int statusCode;
        public int extraFlags;
        public int printCount;
        public String serialNumber;
        public String boardId;
        public String moduleId;
        public String sensorId;
        public int printedLength;
        public int cutCount;
        public int idleTimeout;
        public int chargeState;
        public int totalPrintCount;
        public int batteryLevel;
        public int totalPrintLength;
        public int totalCutCount;
        public boolean tearEnabled;
        public int totalPowerOnTime;
        public String motorId;
        /**
         * The constructor and the setters always leave a non-null array here: either a private
         * copy of the input or an empty array.
         */
        public int[] supportedGapTypes;
        public int[] supportedMotorModes;
        public int[] supportedLanguages;
        /**
         * The constructor sets these fields: deviceType through printLanguage, the three arrays,
         * and manufacturer through locateCode.
         */
        public int deviceType;
        public String deviceName;
        public String softwareVersion;
        public String firmwareDate;
        public String deviceAddress;
        /**
         * A plain int, unlike the AddressType enum on PrinterAddress. toString prints it through
         * HexUtils.formatHex.
         */
        public int addressType;
        public int printDpi;
        public int printWidth;
        public int darkness;
        public int darknessLevels;
        public int densityDefault;
        public int qualityDefault;
        public int speed;
        public int speedLevels;
        public int speedDefault;
        public int gapType;
        public int printLength;
        public int labelMode;
        public int autoPowerOff;
        public int printLanguage;
        public String manufacturer;
        public String deviceAlias;
        public String deviceRemark;
        /**
         * This field, the next three flag fields and extraFlags appear in hex in toString and are
         * compared as whole ints in equals.
         */
        public int deviceFlags;
        public int capabilities;
        public int firmwareFlags;
        public int supportedFlags;
        public int locateCode;
        
        /**
         * Sets the configuration fields. The three arrays pass through the setters, so a null or
         * empty argument becomes an empty array and the caller's array is never kept.
         */
        public PrinterParam(final int deviceType, final String deviceName, final String softwareVersion, final String firmwareDate, final String deviceAddress, final int addressType, final int printDpi, final int printWidth, final int darkness, final int darknessLevels, final int densityDefault, final int qualityDefault, final int speed, final int speedLevels, final int speedDefault, final int gapType, final int printLength, final int labelMode, final int autoPowerOff, final int printLanguage, final int[] supportedGapTypes, final int[] supportedMotorModes, final int[] supportedLanguages, final String manufacturer, final String deviceAlias, final String deviceRemark, final int deviceFlags, final int capabilities, final int firmwareFlags, final int supportedFlags, final int locateCode) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.softwareVersion = softwareVersion;
            this.firmwareDate = firmwareDate;
            this.deviceAddress = deviceAddress;
            this.addressType = addressType;
            this.printDpi = printDpi;
            this.printWidth = printWidth;
            this.darkness = darkness;
            this.darknessLevels = darknessLevels;
            this.densityDefault = densityDefault;
            this.qualityDefault = qualityDefault;
            this.speed = speed;
            this.speedLevels = speedLevels;
            this.speedDefault = speedDefault;
            this.gapType = gapType;
            this.printLength = printLength;
            this.labelMode = labelMode;
            this.autoPowerOff = autoPowerOff;
            this.printLanguage = printLanguage;
            this.setSupportedGapTypes(supportedGapTypes);
            this.setSupportedMotorModes(supportedMotorModes);
            this.setSupportedLanguages(supportedLanguages);
            this.manufacturer = manufacturer;
            this.deviceAlias = deviceAlias;
            this.deviceRemark = deviceRemark;
            this.deviceFlags = deviceFlags;
            this.capabilities = capabilities;
            this.firmwareFlags = firmwareFlags;
            this.supportedFlags = supportedFlags;
            this.locateCode = locateCode;
        }
        
        /**
         * Shallow copy through Object.clone, so the supported-value arrays are shared with the
         * source. A setter on either copy replaces only its own reference, but writing into an
         * element shows in both.
         */
        @Override
        public PrinterParam clone() {
            try {
                // The cast is needed because Object.clone returns Object. The copy has the same
                // runtime class as this object, subclasses included.
                return (PrinterParam)super.clone();
            }
            catch (CloneNotSupportedException ex) {
                // Object.clone throws this only for a class that is not Cloneable, and
                // PrinterParam is Cloneable, so this branch is not expected. If reached, it
                // returns null rather than throwing.
                ex.printStackTrace();
                return null;
            }
        }
        
        /**
         * Copies the input, so later writes to the caller's array don't reach this object. null
         * and length 0 both give a fresh empty array, and {3, 7} gives a new {3, 7}.
         */
        public void setSupportedGapTypes(final int[] array) {
            if (array != null && array.length > 0) {
                System.arraycopy(array, 0, this.supportedGapTypes = new int[array.length], 0, array.length);
            }
            else {
                this.supportedGapTypes = new int[0];
            }
        }
        
        /**
         * Same copy-or-empty rule as setSupportedGapTypes.
         */
        public void setSupportedLanguages(final int[] array) {
            if (array != null && array.length > 0) {
                System.arraycopy(array, 0, this.supportedLanguages = new int[array.length], 0, array.length);
            }
            else {
                this.supportedLanguages = new int[0];
            }
        }
        
        /**
         * Same copy-or-empty rule as the other two setters.
         */
        public void setSupportedMotorModes(final int[] array) {
            if (array != null && array.length > 0) {
                System.arraycopy(array, 0, this.supportedMotorModes = new int[array.length], 0, array.length);
            }
            else {
                this.supportedMotorModes = new int[0];
            }
        }
        
        /**
         * Compares every field, status and counters included. An argument that is not a PrinterParam
         * makes the first cast throw ClassCastException, which is caught and gives false.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null) {
                return false;
            }
            try {
                // A subclass instance passes this cast, so a subclass object with the same field
                // values compares equal.
                if (this.deviceType != ((PrinterParam)o).deviceType) {
                    return false;
                }
                // String fields go through StringUtils.isEqual rather than String.equals, so that
                // helper decides how null fields compare.
                if (!StringUtils.isEqual(this.deviceName, ((PrinterParam)o).deviceName)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.softwareVersion, ((PrinterParam)o).softwareVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.firmwareDate, ((PrinterParam)o).firmwareDate)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceAddress, ((PrinterParam)o).deviceAddress)) {
                    return false;
                }
                if (this.addressType != ((PrinterParam)o).addressType) {
                    return false;
                }
                if (this.printDpi != ((PrinterParam)o).printDpi) {
                    return false;
                }
                if (this.printWidth != ((PrinterParam)o).printWidth) {
                    return false;
                }
                // chargeState and batteryLevel, which the constructor does not set, are checked
                // here among the configuration fields. The order only decides which mismatch
                // returns first.
                if (this.chargeState != ((PrinterParam)o).chargeState) {
                    return false;
                }
                if (this.batteryLevel != ((PrinterParam)o).batteryLevel) {
                    return false;
                }
                if (this.darkness != ((PrinterParam)o).darkness) {
                    return false;
                }
                if (this.darknessLevels != ((PrinterParam)o).darknessLevels) {
                    return false;
                }
                if (this.densityDefault != ((PrinterParam)o).densityDefault) {
                    return false;
                }
                if (this.qualityDefault != ((PrinterParam)o).qualityDefault) {
                    return false;
                }
                if (this.speed != ((PrinterParam)o).speed) {
                    return false;
                }
                if (this.speedLevels != ((PrinterParam)o).speedLevels) {
                    return false;
                }
                if (this.speedDefault != ((PrinterParam)o).speedDefault) {
                    return false;
                }
                if (this.gapType != ((PrinterParam)o).gapType) {
                    return false;
                }
                if (this.printLength != ((PrinterParam)o).printLength) {
                    return false;
                }
                if (this.labelMode != ((PrinterParam)o).labelMode) {
                    return false;
                }
                if (this.autoPowerOff != ((PrinterParam)o).autoPowerOff) {
                    return false;
                }
                if (this.printLanguage != ((PrinterParam)o).printLanguage) {
                    return false;
                }
                // Arrays.equals compares length and elements, so separate arrays with the same
                // contents match. The empty arrays the setters produce for null input also match
                // each other.
                if (!Arrays.equals(this.supportedGapTypes, ((PrinterParam)o).supportedGapTypes)) {
                    return false;
                }
                if (!Arrays.equals(this.supportedMotorModes, ((PrinterParam)o).supportedMotorModes)) {
                    return false;
                }
                if (!Arrays.equals(this.supportedLanguages, ((PrinterParam)o).supportedLanguages)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.manufacturer, ((PrinterParam)o).manufacturer)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceAlias, ((PrinterParam)o).deviceAlias)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceRemark, ((PrinterParam)o).deviceRemark)) {
                    return false;
                }
                if (this.deviceFlags != ((PrinterParam)o).deviceFlags) {
                    return false;
                }
                if (this.capabilities != ((PrinterParam)o).capabilities) {
                    return false;
                }
                if (this.firmwareFlags != ((PrinterParam)o).firmwareFlags) {
                    return false;
                }
                if (this.supportedFlags != ((PrinterParam)o).supportedFlags) {
                    return false;
                }
                if (this.locateCode != ((PrinterParam)o).locateCode) {
                    return false;
                }
                // From here on, only fields the constructor leaves at their defaults are compared.
                // Two snapshots built from identical arguments stay equal until a status or
                // counter field is set differently on one of them.
                if (this.charging != ((PrinterParam)o).charging) {
                    return false;
                }
                if (this.paperSensorEnabled != ((PrinterParam)o).paperSensorEnabled) {
                    return false;
                }
                if (this.autoCutEnabled != ((PrinterParam)o).autoCutEnabled) {
                    return false;
                }
                if (this.tearEnabled != ((PrinterParam)o).tearEnabled) {
                    return false;
                }
                // Exact comparison with no tolerance, so 3.7 and 3.7000001 count as different
                // snapshots.
                if (this.temperature != ((PrinterParam)o).temperature) {
                    return false;
                }
                if (this.batteryVoltage != ((PrinterParam)o).batteryVoltage) {
                    return false;
                }
                if (!StringUtils.isEqual(this.paperStatus, ((PrinterParam)o).paperStatus)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.uidHigh, ((PrinterParam)o).uidHigh)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.uidMidHigh, ((PrinterParam)o).uidMidHigh)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.uidMidLow, ((PrinterParam)o).uidMidLow)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.uidLow, ((PrinterParam)o).uidLow)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.chipId, ((PrinterParam)o).chipId)) {
                    return false;
                }
                // statusCode and the counters below are compared as exact ints, so any change in a
                // counter such as printCount makes the snapshots unequal.
                if (this.statusCode != ((PrinterParam)o).statusCode) {
                    return false;
                }
                if (this.extraFlags != ((PrinterParam)o).extraFlags) {
                    return false;
                }
                if (this.printCount != ((PrinterParam)o).printCount) {
                    return false;
                }
                if (!StringUtils.isEqual(this.serialNumber, ((PrinterParam)o).serialNumber)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.boardId, ((PrinterParam)o).boardId)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.moduleId, ((PrinterParam)o).moduleId)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.sensorId, ((PrinterParam)o).sensorId)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.motorId, ((PrinterParam)o).motorId)) {
                    return false;
                }
                if (this.printedLength != ((PrinterParam)o).printedLength) {
                    return false;
                }
                if (this.cutCount != ((PrinterParam)o).cutCount) {
                    return false;
                }
                if (this.idleTimeout != ((PrinterParam)o).idleTimeout) {
                    return false;
                }
                if (this.totalPrintCount != ((PrinterParam)o).totalPrintCount) {
                    return false;
                }
                if (this.totalPrintLength != ((PrinterParam)o).totalPrintLength) {
                    return false;
                }
                if (this.totalCutCount != ((PrinterParam)o).totalCutCount) {
                    return false;
                }
            }
            catch (Exception ex) {
                // Prints the stack trace to standard error before returning false, so each call
                // with a wrong-type argument leaves a trace.
                ex.printStackTrace();
                return false;
            }
            // Compared outside the try. By now o has already passed the same cast many times, so
            // this cast cannot fail.
            return this.totalPowerOnTime == ((PrinterParam)o).totalPowerOnTime;
        }
        
        /** Reply to the configuration query: one supported gap type a byte. */
        public void readConfigInfo(final byte[] raw) {
            // Each byte becomes one entry, read unsigned: bytes {0x01, 0xFF} give {1, 255}, and a
            // null or empty reply gives an empty array.
            this.setSupportedGapTypes(unsignedBytes(raw));
        }
        
        /** Reply to the feature query: one supported motor mode a byte. */
        public void readFeatureInfo(final byte[] raw) {
            // Replaces the whole motor-mode array, so modes from an earlier reply are not kept.
            this.setSupportedMotorModes(unsignedBytes(raw));
        }
        
        /** Reply to the print-info query: one supported print language a byte. */
        public void readPrintInfo(final byte[] raw) {
            // Replaces the whole language array, and a null reply clears it to empty.
            this.setSupportedLanguages(unsignedBytes(raw));
        }
        
        private static int[] unsignedBytes(final byte[] raw) {
            // A null input gives length 0, so the loop never reads raw.
            final int[] values = new int[raw == null ? 0 : raw.length];
            for (int i = 0; i < values.length; i++) {
                // The & 0xff mask widens each byte to 0..255; without it, a byte of 0xFF would
                // become -1.
                values[i] = raw[i] & 0xff;
            }
            return values;
        }
        
        @Override
        public String toString() {
            // Lists the status and counter fields after the configuration ones, prints arrays
            // element by element and shows the flag fields in hex. The uid parts are joined as one
            // value.
            return "PrinterParam [deviceType=" + this.deviceType + ", deviceName=" + this.deviceName + ", softwareVersion=" + this.softwareVersion + ", firmwareDate=" + this.firmwareDate + ", deviceAddress=" + this.deviceAddress + ", addressType=" + HexUtils.formatHex(this.addressType, true, FormatOptions.Style.DEFAULT) + ", printDpi=" + this.printDpi + ", printWidth=" + this.printWidth + ", darkness=" + this.darkness + ", darknessLevels=" + this.darknessLevels + ", densityDefault=" + this.densityDefault + ", qualityDefault=" + this.qualityDefault + ", speed=" + this.speed + ", speedLevels=" + this.speedLevels + ", speedDefault=" + this.speedDefault + ", gapType=" + this.gapType + ", printLength=" + this.printLength + ", labelMode=" + this.labelMode + ", autoPowerOff=" + this.autoPowerOff + ", printLanguage=" + this.printLanguage + ", supportedGapTypes=" + Arrays.toString(this.supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(this.supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(this.supportedLanguages) + ", manufacturer=" + this.manufacturer + ", deviceAlias = " + this.deviceAlias + ", deviceRemark = " + this.deviceRemark + ", deviceFlags = " + HexUtils.toHexString(this.deviceFlags) + ", capabilities = " + HexUtils.toHexString(this.capabilities) + ", firmwareFlags = " + HexUtils.toHexString(this.firmwareFlags) + ", supportedFlags = " + HexUtils.toHexString(this.supportedFlags) + ", locateCode = " + this.locateCode + ", statusCode = " + this.statusCode + ", paperStatus = " + this.paperStatus + ", batteryLevel = " + this.batteryLevel + ", batteryVoltage = " + this.batteryVoltage + ", charging = " + this.charging + ", chargeState = " + this.chargeState + ", temperature = " + this.temperature + ", paperSensorEnabled = " + this.paperSensorEnabled + ", autoCutEnabled = " + this.autoCutEnabled + ", tearEnabled = " + this.tearEnabled + ", chipId = " + this.chipId + ", serialNumber = " + this.serialNumber + ", uid = " + this.uidHigh + this.uidMidHigh + this.uidMidLow + this.uidLow + ", boardId = " + this.boardId + ", moduleId = " + this.moduleId + ", sensorId = " + this.sensorId + ", motorId = " + this.motorId + ", extraFlags = " + HexUtils.toHexString(this.extraFlags) + ", idleTimeout = " + this.idleTimeout + ", printCount = " + this.printCount + ", printedLength = " + this.printedLength + ", cutCount = " + this.cutCount + ", totalPrintCount = " + this.totalPrintCount + ", totalPrintLength = " + this.totalPrintLength + ", totalCutCount = " + this.totalCutCount + ", totalPowerOnTime = " + this.totalPowerOnTime + "]";
        }
    }
}

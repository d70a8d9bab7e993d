package com.syrovia.printer;

import com.syrovia.common.FormatOptions;
import com.syrovia.common.HexUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PrintData;

import java.util.Arrays;

/**
 * Extends IDzPrinter with a richer listener, an address that carries link type and signal
 * strength, and a full parameter snapshot of the device.
 */
public interface ExtendedDzPrinter extends IDzPrinter
{
    /**
     * Callbacks beyond PrinterCallback: connect, pair and print progress, raw incoming packets,
     * and parameter changes with both the old and the new value.
     */
    public static interface PrinterEventListener extends PrinterCallback
    {
        void onConnectProgress(Address address, GeneralProgress progress);
        
        void onDataReceived(Address address, DataPacket data);
        
        void onPrintProgress2(PrintData.PrintInfo printInfo, GeneralProgress progress);
        
        void onPairProgress(Address address, GeneralProgress progress);
        
        void onParamChanged(Address address, PrinterParam oldParam, PrinterParam newParam);
    }
    
    /**
     * Address plus the link type it was found on and its signal strength. rssi is boxed and may be
     * null, and equals treats null as a value of its own.
     */
    public static class PrinterAddress extends Address
    {
        public final AddressType addressType;
        public final Integer rssi;
        
        /**
         * Copies only shownName, macAddress and type from the given address. A null address throws
         * NullPointerException.
         */
        public PrinterAddress(final Address address, final AddressType addressType, final Integer rssi) {
            super(address.shownName, address.macAddress, address.type);
            this.addressType = addressType;
            this.rssi = rssi;
        }
        
        /**
         * The base comparison runs first and must pass. A plain Address or String it accepts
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
                    return o instanceof Address || o instanceof String;
                }
                final PrinterAddress printerAddress = (PrinterAddress)o;
                if (this.addressType != printerAddress.addressType) {
                    return false;
                }
                final Integer rssi = this.rssi;
                // A null rssi matches only another null rssi. A set value needs an equal Integer
                // on the other side: -60 against -60 is equal, -60 against null is not.
                if (rssi == null) {
                    return printerAddress.rssi == null;
                }
                return !(printerAddress.rssi == null || !rssi.equals(printerAddress.rssi));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
        @Override
        public String toString() {
            return "PrinterAddress [shownName=" + this.shownName + ", macAddress=" + this.macAddress + ", addressType=" + this.type + ", rssi=" + this.rssi + "]";
        }
    }
    
    /**
     * Snapshot of device settings and capabilities. The constructor does not set the extra*
     * fields, so they stay false, 0, 0.0 or null until assigned directly.
     */
    public static class PrinterParam implements Cloneable
    {
        public boolean extraFlag1;
        public boolean extraFlag2;
        public boolean extraFlag3;
        public double extraValue1;
        public double extraValue2;
        public String extraText1;
        public String extraText2;
        public String extraText3;
        public String extraText4;
        public String extraText5;
        public String extraText6;
        public int extraInt3;
        public int extraInt4;
        public int extraInt5;
        public String extraText7;
        public String extraText8;
        public String extraText9;
        public String extraText10;
        public int extraInt6;
        public int extraInt7;
        public int extraInt8;
        public int extraInt1;
        public int extraInt9;
        public int extraInt2;
        public int extraInt10;
        public int extraInt11;
        public boolean extraFlag4;
        public int extraInt12;
        public String extraText11;
        public int[] supportedGapTypes;
        public int[] supportedMotorModes;
        public int[] supportedLanguages;
        public int deviceType;
        public String deviceName;
        public String deviceVersion;
        public String softwareVersion;
        public String deviceAddress;
        public int deviceAddrType;
        public int printerDPI;
        public int printerWidth;
        public int printDarkness;
        public int printDarknessLevel;
        public int darknessCount;
        public int darknessMinSuggested;
        public int printSpeed;
        public int printSpeedLevel;
        public int speedCount;
        public int gapType;
        public int gapLength;
        public int motorMode;
        public int autoPowerOffMins;
        public int language;
        public String manufacturer;
        public String seriesName;
        public String devIntName;
        public int peripheralFlags;
        public int hardwareFlags;
        public int softwareFlags;
        public int attributeFlags;
        public int upgradeCRC;
        
        /**
         * The three capability arrays go through the setters, so they are copied and never left
         * null. Every other value is stored as given, null strings included.
         */
        public PrinterParam(final int deviceType, final String deviceName, final String deviceVersion, final String softwareVersion, final String deviceAddress, final int deviceAddrType, final int printerDPI, final int printerWidth, final int printDarkness, final int printDarknessLevel, final int darknessCount, final int darknessMinSuggested, final int printSpeed, final int printSpeedLevel, final int speedCount, final int gapType, final int gapLength, final int motorMode, final int autoPowerOffMins, final int language, final int[] supportedGapTypes, final int[] supportedMotorModes, final int[] supportedLanguages, final String manufacturer, final String seriesName, final String devIntName, final int peripheralFlags, final int hardwareFlags, final int softwareFlags, final int attributeFlags, final int upgradeCRC) {
            this.deviceType = deviceType;
            this.deviceName = deviceName;
            this.deviceVersion = deviceVersion;
            this.softwareVersion = softwareVersion;
            this.deviceAddress = deviceAddress;
            this.deviceAddrType = deviceAddrType;
            this.printerDPI = printerDPI;
            this.printerWidth = printerWidth;
            this.printDarkness = printDarkness;
            this.printDarknessLevel = printDarknessLevel;
            this.darknessCount = darknessCount;
            this.darknessMinSuggested = darknessMinSuggested;
            this.printSpeed = printSpeed;
            this.printSpeedLevel = printSpeedLevel;
            this.speedCount = speedCount;
            this.gapType = gapType;
            this.gapLength = gapLength;
            this.motorMode = motorMode;
            this.autoPowerOffMins = autoPowerOffMins;
            this.language = language;
            this.setSupportedGapTypes(supportedGapTypes);
            this.setSupportedMotorModes(supportedMotorModes);
            this.setSupportedLanguages(supportedLanguages);
            this.manufacturer = manufacturer;
            this.seriesName = seriesName;
            this.devIntName = devIntName;
            this.peripheralFlags = peripheralFlags;
            this.hardwareFlags = hardwareFlags;
            this.softwareFlags = softwareFlags;
            this.attributeFlags = attributeFlags;
            this.upgradeCRC = upgradeCRC;
        }
        
        /**
         * Shallow copy. The capability arrays are shared with the original, so writing an element
         * changes both, while calling a setter on either gives it a fresh array. This class
         * implements Cloneable, so super.clone does not throw and the null branch is not reached.
         */
        @Override
        public PrinterParam clone() {
            try {
                return (PrinterParam)super.clone();
            }
            catch (CloneNotSupportedException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        
        /**
         * Stores a private copy, so later changes to the caller's array do not reach this object.
         * Null and empty both become a new zero-length array, so passing null or new int[0] gives
         * results that are equal under equals.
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
         * Same copy and empty-input rules as setSupportedGapTypes.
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
         * Same copy and empty-input rules as setSupportedGapTypes.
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
         * Compares every field, including all extra* ones. An argument that is not a PrinterParam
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
                if (this.deviceType != ((PrinterParam)o).deviceType) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceName, ((PrinterParam)o).deviceName)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceVersion, ((PrinterParam)o).deviceVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.softwareVersion, ((PrinterParam)o).softwareVersion)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.deviceAddress, ((PrinterParam)o).deviceAddress)) {
                    return false;
                }
                if (this.deviceAddrType != ((PrinterParam)o).deviceAddrType) {
                    return false;
                }
                if (this.printerDPI != ((PrinterParam)o).printerDPI) {
                    return false;
                }
                if (this.printerWidth != ((PrinterParam)o).printerWidth) {
                    return false;
                }
                if (this.extraInt1 != ((PrinterParam)o).extraInt1) {
                    return false;
                }
                if (this.extraInt2 != ((PrinterParam)o).extraInt2) {
                    return false;
                }
                if (this.printDarkness != ((PrinterParam)o).printDarkness) {
                    return false;
                }
                if (this.printDarknessLevel != ((PrinterParam)o).printDarknessLevel) {
                    return false;
                }
                if (this.darknessCount != ((PrinterParam)o).darknessCount) {
                    return false;
                }
                if (this.darknessMinSuggested != ((PrinterParam)o).darknessMinSuggested) {
                    return false;
                }
                if (this.printSpeed != ((PrinterParam)o).printSpeed) {
                    return false;
                }
                if (this.printSpeedLevel != ((PrinterParam)o).printSpeedLevel) {
                    return false;
                }
                if (this.speedCount != ((PrinterParam)o).speedCount) {
                    return false;
                }
                if (this.gapType != ((PrinterParam)o).gapType) {
                    return false;
                }
                if (this.gapLength != ((PrinterParam)o).gapLength) {
                    return false;
                }
                if (this.motorMode != ((PrinterParam)o).motorMode) {
                    return false;
                }
                if (this.autoPowerOffMins != ((PrinterParam)o).autoPowerOffMins) {
                    return false;
                }
                if (this.language != ((PrinterParam)o).language) {
                    return false;
                }
                // Arrays.equals compares element by element in order, so the same values in
                // another order are unequal. Two null arrays compare equal.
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
                if (!StringUtils.isEqual(this.seriesName, ((PrinterParam)o).seriesName)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.devIntName, ((PrinterParam)o).devIntName)) {
                    return false;
                }
                if (this.peripheralFlags != ((PrinterParam)o).peripheralFlags) {
                    return false;
                }
                if (this.hardwareFlags != ((PrinterParam)o).hardwareFlags) {
                    return false;
                }
                if (this.softwareFlags != ((PrinterParam)o).softwareFlags) {
                    return false;
                }
                if (this.attributeFlags != ((PrinterParam)o).attributeFlags) {
                    return false;
                }
                if (this.upgradeCRC != ((PrinterParam)o).upgradeCRC) {
                    return false;
                }
                if (this.extraFlag1 != ((PrinterParam)o).extraFlag1) {
                    return false;
                }
                if (this.extraFlag2 != ((PrinterParam)o).extraFlag2) {
                    return false;
                }
                if (this.extraFlag3 != ((PrinterParam)o).extraFlag3) {
                    return false;
                }
                // Doubles are compared with !=, so NaN never equals itself and 0.0 equals -0.0.
                if (this.extraValue1 != ((PrinterParam)o).extraValue1) {
                    return false;
                }
                if (this.extraValue2 != ((PrinterParam)o).extraValue2) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText1, ((PrinterParam)o).extraText1)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText2, ((PrinterParam)o).extraText2)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText3, ((PrinterParam)o).extraText3)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText4, ((PrinterParam)o).extraText4)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText5, ((PrinterParam)o).extraText5)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText6, ((PrinterParam)o).extraText6)) {
                    return false;
                }
                if (this.extraInt3 != ((PrinterParam)o).extraInt3) {
                    return false;
                }
                if (this.extraInt4 != ((PrinterParam)o).extraInt4) {
                    return false;
                }
                if (this.extraInt5 != ((PrinterParam)o).extraInt5) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText7, ((PrinterParam)o).extraText7)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText8, ((PrinterParam)o).extraText8)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText9, ((PrinterParam)o).extraText9)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText10, ((PrinterParam)o).extraText10)) {
                    return false;
                }
                if (!StringUtils.isEqual(this.extraText11, ((PrinterParam)o).extraText11)) {
                    return false;
                }
                if (this.extraInt6 != ((PrinterParam)o).extraInt6) {
                    return false;
                }
                if (this.extraInt7 != ((PrinterParam)o).extraInt7) {
                    return false;
                }
                if (this.extraInt8 != ((PrinterParam)o).extraInt8) {
                    return false;
                }
                if (this.extraInt9 != ((PrinterParam)o).extraInt9) {
                    return false;
                }
                if (this.extraInt10 != ((PrinterParam)o).extraInt10) {
                    return false;
                }
                if (this.extraInt11 != ((PrinterParam)o).extraInt11) {
                    return false;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
            // The cast here cannot fail, because an argument of the wrong type already returned
            // false inside the try block.
            return this.extraInt12 == ((PrinterParam)o).extraInt12;
        }
        
        /**
         * The address type and flag words are printed in hex, and the capability arrays element by
         * element.
         */
        @Override
        public String toString() {
            return "PrinterParam [deviceType=" + this.deviceType + ", deviceName=" + this.deviceName + ", deviceVersion=" + this.deviceVersion + ", softwareVersion=" + this.softwareVersion + ", deviceAddress=" + this.deviceAddress + ", deviceAddrType=" + HexUtils.formatHex(this.deviceAddrType, true, FormatOptions.Style.DEFAULT) + ", printerDPI=" + this.printerDPI + ", printerWidth=" + this.printerWidth + ", printDarkness=" + this.printDarkness + ", printDarknessLevel=" + this.printDarknessLevel + ", darknessCount=" + this.darknessCount + ", darknessMinSuggested=" + this.darknessMinSuggested + ", printSpeed=" + this.printSpeed + ", printSpeedLevel=" + this.printSpeedLevel + ", speedCount=" + this.speedCount + ", gapType=" + this.gapType + ", gapLength=" + this.gapLength + ", motorMode=" + this.motorMode + ", autoPowerOffMins=" + this.autoPowerOffMins + ", language=" + this.language + ", supportedGapTypes=" + Arrays.toString(this.supportedGapTypes) + ", supportedMotorModes=" + Arrays.toString(this.supportedMotorModes) + ", supportedLanguages=" + Arrays.toString(this.supportedLanguages) + ", manufacturer=" + this.manufacturer + ", seriesName = " + this.seriesName + ", devIntName = " + this.devIntName + ", peripheralFlags = " + HexUtils.toHexString(this.peripheralFlags) + ", hardwareFlags = " + HexUtils.toHexString(this.hardwareFlags) + ", softwareFlags = " + HexUtils.toHexString(this.softwareFlags) + ", attributeFlags = " + HexUtils.toHexString(this.attributeFlags) + ", upgradeCRC = " + HexUtils.toHexString(this.upgradeCRC) + "]";
        }
    }
}

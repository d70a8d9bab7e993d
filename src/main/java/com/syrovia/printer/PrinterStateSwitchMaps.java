/*
 * Holds four lookup tables that turn values into small case numbers starting at 1. Address types,
 * printer states and general progress are indexed by ordinal, and Bluetooth result codes by code
 * minus one. All four are filled once when the class is initialised, and values not listed, such
 * as GeneralProgress.Success, keep 0. Each ordinal assignment has its own try, so a constant
 * missing at run time leaves only its own slot at 0 while class initialisation still completes.
 */
package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;

public abstract class PrinterStateSwitchMaps
{
    /**
     * Matches AddressTypeSwitchMaps for SPP, BLE and DUAL, and adds USB as case 4.
     */
    public static final int[] addressTypeMap = new int[IDzPrinter.AddressType.values().length];
    public static final int[] printerStateMap;
    public static final int[] generalProgressMap;
    public static final int[] bluetoothStateMap;
    
    static {
    try {
        PrinterStateSwitchMaps.addressTypeMap[IDzPrinter.AddressType.SPP.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.addressTypeMap[IDzPrinter.AddressType.BLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.addressTypeMap[IDzPrinter.AddressType.DUAL.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.addressTypeMap[IDzPrinter.AddressType.USB.ordinal()] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // Sized to the PrinterState count, so every ordinal is a valid index.
    printerStateMap = new int[IDzPrinter.PrinterState.values().length];
    try {
        PrinterStateSwitchMaps.printerStateMap[IDzPrinter.PrinterState.Disconnected.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.printerStateMap[IDzPrinter.PrinterState.Connecting.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.printerStateMap[IDzPrinter.PrinterState.Connected.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // Only five progress values get cases. Success and any others read 0 and match none of them.
    generalProgressMap = new int[IDzPrinter.GeneralProgress.values().length];
    try {
        PrinterStateSwitchMaps.generalProgressMap[IDzPrinter.GeneralProgress.Start.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.generalProgressMap[IDzPrinter.GeneralProgress.Info.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.generalProgressMap[IDzPrinter.GeneralProgress.Timeout.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.generalProgressMap[IDzPrinter.GeneralProgress.Cancelled.ordinal()] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.generalProgressMap[IDzPrinter.GeneralProgress.Failed.ordinal()] = 5;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // Indexed by BluetoothUtils.ResultCode minus one: BLE names map to case 1, dual-mode names to
    // case 2, and the other recognised kinds to cases 3 and 4, which both mean SPP.
    bluetoothStateMap = new int[BluetoothUtils.ResultCode.values().length];
    // These four assignments have no try around them. A code of 1 would fill slot 0.
    PrinterStateSwitchMaps.bluetoothStateMap[BluetoothUtils.ResultCode.TYPE_BLE - 1] = 1;
    PrinterStateSwitchMaps.bluetoothStateMap[BluetoothUtils.ResultCode.TYPE_DUAL - 1] = 2;
    PrinterStateSwitchMaps.bluetoothStateMap[BluetoothUtils.ResultCode.TYPE_SPP_ALT - 1] = 3;
    PrinterStateSwitchMaps.bluetoothStateMap[BluetoothUtils.ResultCode.TYPE_OTHER - 1] = 4;
}
}

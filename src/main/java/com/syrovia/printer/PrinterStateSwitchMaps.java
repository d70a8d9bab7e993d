package com.syrovia.printer;

import com.syrovia.bluetooth.BluetoothUtils;

/**
 * Ordinal-to-case tables for address type, printer state, progress and link state. A slot left at
 * 0 matches no numbered case.
 */
public abstract /* synthetic */ class PrinterStateSwitchMaps
{
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$printer$IDzPrinter$AddressType = new int[IDzPrinter.AddressType.values().length];
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$printer$IDzPrinter$PrinterState;
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress;
    public static final int[] bluetoothStateMap;
    
    static {
    // Unlike AddressTypeSwitchMaps, this table also numbers USB, as case 4.
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.SPP.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.BLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.DUAL.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.USB.ordinal()] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    $SwitchMap$com$syrovia$printer$IDzPrinter$PrinterState = new int[IDzPrinter.PrinterState.values().length];
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$PrinterState[IDzPrinter.PrinterState.Disconnected.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$PrinterState[IDzPrinter.PrinterState.Connecting.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$PrinterState[IDzPrinter.PrinterState.Connected.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // Only five progress values get a case number. Others, such as Success, read 0.
    $SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress = new int[IDzPrinter.GeneralProgress.values().length];
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress[IDzPrinter.GeneralProgress.Start.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress[IDzPrinter.GeneralProgress.Info.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress[IDzPrinter.GeneralProgress.Timeout.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress[IDzPrinter.GeneralProgress.Cancelled.ordinal()] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        PrinterStateSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$GeneralProgress[IDzPrinter.GeneralProgress.Failed.ordinal()] = 5;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // These slots use fixed indices rather than looking up named constants, so they line up only
    // while LinkState keeps its current constant order. LinkState needs at least five constants: a
    // larger index throws ArrayIndexOutOfBoundsException, which the NoSuchFieldError catches do
    // not handle, so class initialisation would fail.
    bluetoothStateMap = new int[BluetoothUtils.LinkState.values().length];
    try {
        PrinterStateSwitchMaps.bluetoothStateMap[3] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        int state = BluetoothUtils.LinkState.DEFAULT;
        PrinterStateSwitchMaps.bluetoothStateMap[4] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        int state = BluetoothUtils.LinkState.DEFAULT;
        PrinterStateSwitchMaps.bluetoothStateMap[1] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        int state = BluetoothUtils.LinkState.DEFAULT;
        PrinterStateSwitchMaps.bluetoothStateMap[2] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
}
}

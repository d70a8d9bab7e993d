/*
 * Maps each IDzPrinter.AddressType ordinal to a case number: SPP 1, BLE 2 and DUAL 3, filled once
 * when the class is initialised. Any other constant, USB among them, reads 0.
 */
package com.syrovia.printer;

public abstract class AddressTypeSwitchMaps
{
    public static final int[] addressTypeMap = new int[IDzPrinter.AddressType.values().length];
    
    static {
    try {
        AddressTypeSwitchMaps.addressTypeMap[IDzPrinter.AddressType.SPP.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        AddressTypeSwitchMaps.addressTypeMap[IDzPrinter.AddressType.BLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        AddressTypeSwitchMaps.addressTypeMap[IDzPrinter.AddressType.DUAL.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
}
}

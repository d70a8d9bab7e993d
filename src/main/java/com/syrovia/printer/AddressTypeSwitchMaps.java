package com.syrovia.printer;

/**
 * Maps IDzPrinter.AddressType ordinals to case numbers 1 to 3. Any other address type reads 0 and
 * matches no numbered case.
 */
public abstract /* synthetic */ class AddressTypeSwitchMaps
{
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$printer$IDzPrinter$AddressType = new int[IDzPrinter.AddressType.values().length];
    
    static {
    try {
        AddressTypeSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.SPP.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        AddressTypeSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.BLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        AddressTypeSwitchMaps.$SwitchMap$com$syrovia$printer$IDzPrinter$AddressType[IDzPrinter.AddressType.DUAL.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
}
}

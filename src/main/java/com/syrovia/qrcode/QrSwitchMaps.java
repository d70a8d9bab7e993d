/*
 * Holds two ordinal-indexed tables of case numbers for QR code handling. Decoder Mode gives KANJI
 * 1, ALPHANUMERIC 2, NUMERIC 3, BYTE 4 and ECI 5. MinimalEncoder.VersionSize gives SMALL 1, MEDIUM
 * 2 and LARGE 3. Both tables are filled once when the class is initialised, and any other constant
 * reads 0.
 */
package com.syrovia.qrcode;

import com.syrovia.zxing.qrcode.decoder.Mode;

public abstract /* synthetic */ class QrSwitchMaps
{
    /**
     * Mode constants outside the five listed keep 0, so they match none of the numbered cases.
     */
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode = new int[Mode.values().length];
    public static final /* synthetic */ int[] $SwitchMap$com$syrovia$zxing$qrcode$encoder$MinimalEncoder$VersionSize;
    
    static {
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode[Mode.KANJI.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode[Mode.ALPHANUMERIC.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode[Mode.NUMERIC.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode[Mode.BYTE.ordinal()] = 4;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$decoder$Mode[Mode.ECI.ordinal()] = 5;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    // Created after the Mode table is filled. Each guarded assignment lets a VersionSize constant
    // missing at run time leave its slot at 0 without failing class initialisation.
    $SwitchMap$com$syrovia$zxing$qrcode$encoder$MinimalEncoder$VersionSize = new int[MinimalEncoder.VersionSize.values().length];
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$encoder$MinimalEncoder$VersionSize[MinimalEncoder.VersionSize.SMALL.ordinal()] = 1;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$encoder$MinimalEncoder$VersionSize[MinimalEncoder.VersionSize.MEDIUM.ordinal()] = 2;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
    try {
        QrSwitchMaps.$SwitchMap$com$syrovia$zxing$qrcode$encoder$MinimalEncoder$VersionSize[MinimalEncoder.VersionSize.LARGE.ordinal()] = 3;
    }
    catch (NoSuchFieldError noSuchFieldError) {
    }
}
}

package com.syrovia.barcode;

/**
 * The symbologies the label writers encode.
 */
public enum BarcodeFormat {
    UPC_A, UPC_E, EAN_13, EAN_8, CODE_39, ECODE_39, CODE_93, CODE_128, ITF, ITF_14, CODABAR, ISBN,
    MATRIX_25, INDUSTRIAL_25, CHINA_POST, QR_CODE
}

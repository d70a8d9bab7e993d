package com.syrovia.data;

import com.syrovia.printer.ExtendedDzPrinter.PrinterParam;
import com.syrovia.printer.IDzPrinter;

/**
 * The parameters known about a printer before it has answered any query: its name, address and
 * link type, with empty text elsewhere.
 */
public final class ParamFactory {
    private ParamFactory() {
    }

    public static PrinterParam create(IDzPrinter.PrinterDevice device) {
        String name = device == null || device.name == null ? "" : device.name;
        String address = device == null || device.address == null ? "" : device.address;
        int type = device == null || device.addressType == null ? 0 : device.addressType.value();
        return new PrinterParam(0, name, "", "", address, type, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                null, null, null, "", "", "", 0, 0, 0, 0, 0);
    }
}

package com.syrovia.data;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.printer.ExtendedDzPrinter.PrinterParam;
import com.syrovia.printer.IDzPrinter;

/**
 * The parameters known about a printer before it has answered any query: its name, address and
 * link type, and the resolution and width its name implies (or the settings' defaults), with empty
 * text elsewhere.
 */
public final class ParamFactory {
    private ParamFactory() {
    }

    public static PrinterParam create(IDzPrinter.PrinterDevice device) {
        String name = device == null || device.name == null ? "" : device.name;
        String address = device == null || device.address == null ? "" : device.address;
        int type = device == null || device.addressType == null ? 0 : device.addressType.value();
        BluetoothUtils.PrintOptions options = new BluetoothUtils.PrintOptions();
        BluetoothUtils.recognizeName(name, options);
        return new PrinterParam(0, name, "", "", address, type, options.printDpi, options.printWidth, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                null, null, null, "", "", "", 0, 0, 0, 0, 0);
    }
}

package com.syrovia.bluetooth;

/**
 * Fallback resolver for Bluetooth name resolution.
 */
public abstract class FallbackResolver {
    public static int resolveName(String name, BluetoothUtils.PrintOptions options) {
        return BluetoothUtils.ResultCode.TYPE_SPP;
    }
}

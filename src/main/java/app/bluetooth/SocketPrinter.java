/*
 * Serves as the common base for printers reached over a Bluetooth serial socket. The constructor
 * takes the socket's streams and starts a ReaderImpl, so received packets and disconnects come
 * back through the abstract onDataReceived and onStateChanged. Writes go straight to the output
 * stream, and close releases the socket and clears every stream field. Static helpers read typed
 * settings from Preferences, decode short identifier strings, and register broadcast receivers by
 * reflection.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.syrovia.bluetooth.BluetoothUtils;
import com.syrovia.common.BooleanUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.ReflectUtils;
import com.syrovia.common.StringUtils;
import com.syrovia.common.ThreadUtils;
import com.syrovia.data.DataChannel;
import com.syrovia.data.DataPacket;
import com.syrovia.data.PacketHandler;
import com.syrovia.printer.ExtendedDzPrinter;
import com.syrovia.printer.IDzPrinter;

import prefs.Preferences;
import stream.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

/**
 * 基于蓝牙串口的打印机通道的共通处理类。
 */
public abstract class SocketPrinter implements DataChannel {
    /**
     * Non-null from construction until close; isConnected tests this field alone.
     */
    public BluetoothSocket socket;
    public InputStream input;
    public OutputStream output;
    public StreamReader reader;

    /**
     * The streams come from the socket before anything is stored, so if getInputStream or
     * getOutputStream throws IOException, no object is created.
     */
    public SocketPrinter(BluetoothSocket socket) throws IOException {
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.reader = new ReaderImpl(this, this.input);
        this.socket = socket;
    }

    /**
     * 判断打印机固件版本是否早于 20230704。
     *
     * @param param
     * @return true = 固件版本早于 20230704
     */
    @Override
    public final boolean isOldFirmware(ExtendedDzPrinter.PrinterParam param) {
        // The comparison is against the firmware date string, so for example "20230615" sorts
        // below "20230704" and gives true, while "20230704" itself gives false.
        return StringUtils.compareVersion(param.firmwareDate, "20230704") < 0;
    }

    /**
     * 判断打印机属性标志的最低位是否置位。
     * @param param
     * @return true 时表明属性标志的最低位为 1
     */
    @Override
    public final boolean isAttributeEnabled(ExtendedDzPrinter.PrinterParam param) {
        return (param.supportedFlags & 0x01) != 0;
    }

    public abstract void onDataReceived(DataPacket packet);

    public abstract void onStateChanged(IDzPrinter.PrinterState state);

    /**
     * Returns the default when the stored string is null or empty, or when IntValue.parse returns
     * null for it.
     */
    public static int lookupInt(int id, int defaultValue) {
        String s = Preferences.getString(id);
        if (!TextUtils.isEmpty(s)) {
            IntValue parsed = IntValue.parse(s);
            if (parsed != null) {
                return parsed.value;
            }
        }
        return defaultValue;
    }

    /**
     * Only a null string gives the default; an empty stored string is returned as is.
     */
    public static String lookupString(int id, String defaultValue) {
        String s = Preferences.getString(id);
        return s == null ? defaultValue : s;
    }

    public static boolean lookupBoolean(int id, boolean defaultValue) {
        return BooleanUtils.parse(Preferences.getString(id), defaultValue);
    }

    /**
     * Packs up to six characters at 5 bits each, so the largest result fits in 30 bits. Letters
     * map to 0 to 25 regardless of case, and '2' to '7' map to 26 to 31. For example, "B2" gives
     * (1 << 5) + 26 = 58, and "Z7" gives 800 + 31 = 831. Null or empty input gives 0. More than
     * six characters, or any other character, gives -1.
     */
    public static int parseIdentifier(String sIdentify) {
        try {
            if (TextUtils.isEmpty(sIdentify)) {
                return 0;
            }
            if (sIdentify.length() > 6) {
                return -1;
            }
            int nIdentify = 0;
            for (int i = 0; i < sIdentify.length(); ++i) {
                nIdentify <<= 5;
                int b = sIdentify.charAt(i);
                if ((b >= 'A') && (b <= 'Z')) {
                    b -= 'A';
                } else if ((b >= 'a') && (b <= 'z')) {
                    b -= 'a';
                } else if ((b >= '2') && (b <= '7')) {
                    // Equivalent to b - '2' + 26, so '2' becomes 26 and '7' becomes 31.
                    b -= '2' - 26;
                } else {
                    throw new InvalidParameterException();
                }
                nIdentify += (byte) b;
            }
            return nIdentify;

        } catch (Exception e) {
        }
        return -1;
    }


    @Override
    public final String getAddress() {
        // After close the socket is null, so the address is no longer available.
        if (socket == null) {
            return null;
        } else {
            return BluetoothUtils.getDeviceAddress(socket.getRemoteDevice());
        }
    }

    @Override
    public final void close() {
        // Does nothing on a second call. Because reader is also cleared, setPacketListener must be
        // called before close.
        if (isConnected()) {
            BluetoothUtils.closeSocket(socket);
            socket = null;
            input = null;
            output = null;
            reader = null;
        }
    }

    public final boolean isConnected() {
        return (socket != null);
    }

    @Override
    public final boolean write(byte[] data, int start, int count, boolean bLargePackage) {
        if ((data == null) || (count <= 0)) {
            return false;
        }
        // Only count is checked against the array length. If start plus count runs past the end,
        // output.write throws, and the catch turns that into false.
        if (count > data.length) {
            return false;
        }
        if (!isConnected()) {
            return false;
        }
        try {
            if (bLargePackage) {
                // 按 20 字节分段写入，每段之后等待 5 毫秒
                int offset = 0;
                // For example, count 45 writes 20, 20 and then 5 bytes, each flushed and followed
                // by a 5 ms pause.
                while (count >= 20) {
                    output.write(data, start + offset, 20);
                    output.flush();
                    ThreadUtils.sleep(5L);
                    offset += 20;
                    count -= 20;
                }
                if (count > 0) {
                    output.write(data, start + offset, count);
                    output.flush();
                    ThreadUtils.sleep(5L);
                }
            } else {
                output.write(data, start, count);
                output.flush();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void setPacketListener(PacketHandler.Listener callback) {
        reader.setListener(callback);
    }

    /**
     * Looks up registerReceiver(BroadcastReceiver, IntentFilter) on the context's runtime class
     * and calls it. The result is returned only when it is an Intent, as Android returns for a
     * matching sticky broadcast. A null context or receiver, a method that is not found, or any
     * other result gives null.
     */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if ((context != null) && (receiver != null)) {
            Method m = ReflectUtils.getMethod(
                    context.getClass(),
                    "registerReceiver",
                    BroadcastReceiver.class,
                    IntentFilter.class
            );
            if (m == null) {
                return null;
            }
            Object v = ReflectUtils.invoke(m, context, receiver, filter);
            if (v instanceof Intent) {
                return (Intent) v;
            }
        }
        return null;
    }

    /**
     * Does nothing when context or receiver is null, or when no
     * unregisterReceiver(BroadcastReceiver) method is found.
     */
    public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
        if ((context != null) && (receiver != null)) {
            Method m = ReflectUtils.getMethod(
                    context.getClass(),
                    "unregisterReceiver",
                    BroadcastReceiver.class
            );
            if (m != null) {
                ReflectUtils.invoke(m, context, receiver);
            }
        }
    }
}

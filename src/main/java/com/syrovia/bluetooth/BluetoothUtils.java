/*
 * Classifies Bluetooth devices and names as label printers and wraps common Android Bluetooth
 * adapter, bonding and socket calls. The core is parseNameCode. It takes the code after the last
 * '-' in a device name and checks it against a name filter, the configured allow and deny lists
 * and a weighted check digit. It then maps two of the code's digits to a ResultCode type, which
 * getAddressType turns into an address type; names whose code is malformed or fails a check go to
 * FallbackResolver. The allow list, deny list and known-name set are static maps parsed lazily
 * from Preferences on first use and then kept, while defaultNameFilter is built once when the
 * class loads. listPrinters combines the bonded-device list, recognition and a NameFilter into a
 * sorted printer list, and most adapter helpers catch every Throwable and return null, false, ""
 * or an empty set instead of throwing.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.ScanResultList;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.config.PrinterKeys;
import app.barcode.encode.LinearBarcodeWriter;
import app.bluetooth.IndexComparator;
import app.bluetooth.SocketPrinter;
import prefs.Preferences;
import tables.SpeedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Declared abstract and holds only static members and nested types, so it is used without
 * instances.
 */
public abstract class BluetoothUtils {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * LOG is public and not final, so callers can replace it; the helpers below report failures
     * through it with %s-style arguments.
     */
    public static Logger LOG = Logger.getLogger("DzPrinter.BluetoothUtils");

    /**
     * 蓝牙名称的识别结果。<br>
     * <b>TYPE_SPP</b>：无法识别的名称。<br>
     * <b>TYPE_SPP_ALT</b>：自动连接时，名称在已知名称列表中。<br>
     * <b>TYPE_BLE</b>、<b>TYPE_DUAL</b>、<b>TYPE_OTHER</b>：由识别码中的类型编号决定。<br>
     */
    public static final class ResultCode {
        /**
         * TYPE_SPP doubles as the "not recognized" result: isRecognizedName and isDeviceRecognized
         * treat only this value as failure.
         */
        public static final int TYPE_SPP = 1;
        /**
         * Returned before any code check when auto-connect is on and the full name is in the
         * known-name set.
         */
        public static final int TYPE_SPP_ALT = 2;
        public static final int TYPE_BLE = 3;
        public static final int TYPE_DUAL = 4;
        /**
         * TYPE_OTHER, TYPE_BLE and TYPE_DUAL are chosen from the two digits at code index 1–2:
         * 00–19, 20–39 and 40–59 respectively.
         */
        public static final int TYPE_OTHER = 5;

        private static final int[] VALUES = {
            TYPE_SPP,
            TYPE_SPP_ALT,
            TYPE_BLE,
            TYPE_DUAL,
            TYPE_OTHER,
        };

        /**
         * Returns a copy, so a caller that writes into the result cannot change VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected ResultCode() {
        }
    }

    /**
     * 识别指定蓝牙设备是不是智能标签打印机。
     *
     * @param device 一个蓝牙设备对象。
     * @return 返回智能标签打印机的编号，参见 ResultCode 中的定义。
     */
    public static int recognizeDevice(BluetoothDevice device) {
        // A null device gives TYPE_SPP without reading any name; otherwise the result depends only
        // on the device's reported name and no print options are filled.
        return device == null ? ResultCode.TYPE_SPP : recognizeDeviceWithOptions(device, null);
    }

    /**
     * 识别指定蓝牙设备是不是智能标签打印机。
     *
     * @param device  一个蓝牙设备对象。
     * @param options 未使用。
     */
    public static int recognizeDeviceWithOptions(BluetoothDevice device, PrintOptions options) {
        return device == null ? ResultCode.TYPE_SPP : parseNameCode(device.getName(), true, null);
    }

    /**
     * 识别指定蓝牙名称是不是智能标签打印机。
     *
     * @param name 一个蓝牙名称。
     * @return 是智能标签打印机则返回 true
     */
    public static boolean isRecognizedName(String name) {
        // Any result other than TYPE_SPP counts, including TYPE_SPP_ALT and TYPE_OTHER.
        return parseNameType(name) != ResultCode.TYPE_SPP;
    }

    public static int parseNameType(String name) {
        return parseNameCode(name, true, null);
    }

    /**
     * 获取指定蓝牙名称对应的地址类型。
     *
     * @param name 一个蓝牙名称
     */
    public static IDzPrinter.AddressType getAddressType(String name) {
        // TYPE_SPP_ALT and TYPE_OTHER are treated as classic SPP addresses, and unrecognised names
        // (TYPE_SPP) also map to SPP rather than null.
        int code = parseNameType(name);
        switch (code) {
            case ResultCode.TYPE_SPP:
            case ResultCode.TYPE_SPP_ALT:
            case ResultCode.TYPE_OTHER:
                return IDzPrinter.AddressType.SPP;
            case ResultCode.TYPE_BLE:
                return IDzPrinter.AddressType.BLE;
            case ResultCode.TYPE_DUAL:
                return IDzPrinter.AddressType.DUAL;
            default:
                return null;
        }
    }

    public static boolean isDeviceRecognized(BluetoothDevice device) {
        return recognizeDevice(device) != ResultCode.TYPE_SPP;
    }

    /**
     * Lazily built map from normalized known name to true; null means not loaded yet, so resetting
     * it to null makes the next call reload from Preferences.
     */
    public static HashMap dzNameSet = null;

    /**
     * 判断名称是否在已知名称列表中。
     */
    public static boolean isKnownDzName(String name) {
        // The map is filled completely in a local and assigned only at the end, so other threads
        // see either null or a finished map.
        if (dzNameSet == null) {
            synchronized (BluetoothUtils.class) {
                HashMap nameSet = new HashMap();
                // KEY_KNOWN_NAMES holds one name per line; lines that are blank after clean and
                // trim are skipped.
                String names = Preferences.getString(PrinterKeys.KEY_KNOWN_NAMES);
                String lines[] = StringUtils.splitLines(names);
                if (lines != null) {
                    for (String s : lines) {
                        s = StringUtils.clean(s).trim();
                        if (!TextUtils.isEmpty(s))
                            nameSet.put(StringUtils.normalize(s), true);
                    }
                }
                dzNameSet = nameSet;
            }
        }
        // The query is normalized the same way the stored names were, so matching follows
        // StringUtils.normalize.
        return dzNameSet.containsKey(StringUtils.normalize(name));
    }

    public static boolean isDzOrOType(String name) {
        // Exact, case-sensitive match on "D" or "O"; parseNameCode passes the one- or two-letter
        // code prefix here through isNameAllowed.
        return "D".equals(name) || "O".equals(name);
    }

    /**
     * Null until the first isNameAllowed call; allowedDefault then records whether the allow rules
     * had any entry not prefixed with '-'.
     */
    public static HashMap allowedNames = null;
    public static boolean allowedDefault = false;

    public static boolean isNameAllowed(String name) {
        if (allowedNames == null) {
            // Loaded once, so later changes to KEY_ALLOWED_NAMES take effect only after
            // allowedNames is reset to null.
            ParsedNameRules parsed = parseNameRules(Preferences.getString(PrinterKeys.KEY_ALLOWED_NAMES));
            allowedNames = parsed.rules;
            allowedDefault = parsed.hasAllowEntries;
        }
        if (allowedNames.isEmpty())         // 这是一个空列表，那就全部允许
            return true;
        if (TextUtils.isEmpty(name))        // 空名称不允许
            return false;
        if (isDzOrOType(name))              // D 型和 O 型，返回允许。
            return true;
        if (isNameDenied(name))             // 在 isNameDenied() 的列表中匹配的名称不允许。
            return false;
        // An explicit rule wins: plain or '+' entries give true, '-' entries give false.
        Boolean allowed = (Boolean) allowedNames.get(name);
        if (allowed != null) {
            return allowed.booleanValue();
        }
        // For unlisted names, any positive entry turns the list into a whitelist that rejects
        // them; with only '-' entries everything else is allowed. Example: rules "A" and "-B"
        // reject "C", while "-B" alone allows "C".
        return !allowedDefault;
    }

    public static boolean isNameDenied(String name) {
        // Same lazy, load-once pattern as isNameAllowed, reading KEY_DENIED_NAMES.
        if (deniedNames == null) {
            ParsedNameRules parsed = parseNameRules(Preferences.getString(PrinterKeys.KEY_DENIED_NAMES));
            deniedNames = parsed.rules;
            deniedDefault = parsed.hasAllowEntries;
        }
        if (deniedNames.isEmpty())        // 这是一个空列表，返回 false
            return false;
        if (TextUtils.isEmpty(name))      // 空名称返回 false
            return false;
        // In the deny list a plain or '+' entry means denied (true), and a '-' entry exempts the
        // name (false).
        Boolean denied = (Boolean) deniedNames.get(name);
        if (denied != null) {
            return denied.booleanValue();
        }
        // If the deny list has any plain entry, unlisted names are not denied; if it holds only
        // '-' entries, every other non-empty name is denied. Example: "-X" alone denies "Y" but
        // not "X".
        return !deniedDefault;
    }

    public static HashMap deniedNames = null;
    public static boolean deniedDefault = false;

    /**
     * Result of parseNameRules: rules maps a normalized name to a Boolean, and hasAllowEntries is
     * true once any entry without the '-' prefix was stored.
     */
    public static final class ParsedNameRules {
        public HashMap rules;
        public boolean hasAllowEntries;

        public ParsedNameRules(HashMap rules, boolean hasAllowEntries) {
            this.rules = rules;
            this.hasAllowEntries = hasAllowEntries;
        }
    }

    /**
     * 解析名称规则，每行一个名称；前缀「-」的名称记为 false，其余记为 true。
     */
    public static ParsedNameRules parseNameRules(String rules) {
        HashMap nameMap = new HashMap();
        String lines[] = StringUtils.splitLines(rules);
        boolean hasAllowEntries = false;
        if (lines != null) {
            for (String s : lines) {
                // Each line is cleaned, trimmed and normalized before the prefix check, so '-' or
                // '+' must be the first non-space character.
                s = StringUtils.normalize(StringUtils.clean(s).trim());
                if (TextUtils.isEmpty(s))
                    continue;
                switch (s.charAt(0)) {
                    case '-':
                        // A '-' followed by nothing is dropped instead of storing an empty key.
                        s = s.substring(1).trim();
                        if (!TextUtils.isEmpty(s))
                            nameMap.put(s, false);
                        break;
                    // A '+' entry strips the sign and falls through into default to be stored as
                    // true; a bare '+' breaks out and is ignored.
                    case '+':
                        s = s.substring(1).trim();
                        if (TextUtils.isEmpty(s))
                            break;
                    default:
                        // A later line for the same name overwrites the earlier value, so "A" then
                        // "-A" leaves A mapped to false while hasAllowEntries stays true.
                        nameMap.put(s, true);
                        hasAllowEntries = true;
                        break;
                }
            }
        }
        return new ParsedNameRules(nameMap, hasAllowEntries);
    }

    /**
     * 识别指定的蓝牙名称属于什么类型的智能标签打印机。
     *
     * @param name    蓝牙名称。
     * @param options 用于接收从蓝牙名称中解析出的参数，不需要则可以传入 null。
     *
     * @return 返回标签打印机的编号，参见 ResultCode 中的定义。
     */
    public static int recognizeName(String name, PrintOptions options) {
        // Lets callers receive the dpi and flag values parsed from the name through options.
        return parseNameCode(name, true, options);
    }

    /**
     * Built once at class load from KEY_NAME_FILTER with level 1, so "-D" codes bypass the filter
     * rules but "-O" codes do not.
     */
    public static NameFilter defaultNameFilter = new NameFilter(SocketPrinter.lookupString(PrinterKeys.KEY_NAME_FILTER, null), 1);

    /**
     * Each check either returns early or passes to the next in a fixed order: cleanup, suffix
     * length, optional '@' part, name filter, auto-connect shortcut, code pattern, prefix rules,
     * check digit and type digits. options is written only after every check has passed.
     */
    public static int parseNameCode(String name, boolean advertise, PrintOptions options) {
        name = StringUtils.cleanName(name);
        // An empty cleaned name returns TYPE_SPP directly, without consulting FallbackResolver.
        if (TextUtils.isEmpty(name))
            return ResultCode.TYPE_SPP;

        // 蓝牙名称最后一个「-」之后的部分是识别码，其后至少要有 8 个字符
        final int sepIndex = name.lastIndexOf('-');
        // The '-' must not be the first character and at least 8 characters must follow it. For
        // example, "P1-12345678" has sepIndex 2 and length 11, and 2 + 8 < 11 passes, while
        // "P1-1234567" falls back.
        if (sepIndex <= 0 || sepIndex + 8 >= name.length())
            return FallbackResolver.resolveName(name, options);

        String baseName = name;
        String nameuuid = name.substring(sepIndex + 1);
        int iuuid = nameuuid.lastIndexOf('@');
        // An '@' counts only if it is not the first character of the code and has at most 6
        // characters after it; otherwise it stays in the code and the pattern check below rejects
        // it.
        if (iuuid > 0 && iuuid + 7 >= nameuuid.length()) {
            // 分割出「@」之后的部分
            final String uuid = nameuuid.substring(iuuid + 1);
            // The part after '@' is passed to SocketPrinter.parseIdentifier before any further
            // check.
            SocketPrinter.parseIdentifier(uuid);

            // length − suffix length + iuuid equals sepIndex + 1 + iuuid, so baseName ends just
            // before '@'. nameuuid keeps only the text between '-' and '@', which must still be 8
            // characters long.
            baseName = name.substring(0, name.length() - nameuuid.length() + iuuid);
            nameuuid = nameuuid.substring(0, iuuid);
            if (nameuuid.length() < 8)
                return FallbackResolver.resolveName(name, options);
        }

        // The filter sees baseName, so an '@' part never affects filter matching.
        if (!defaultNameFilter.accepts(baseName))
            return ResultCode.TYPE_SPP;

        // Runs before the pattern and check digit, so a known name in auto-connect mode is
        // accepted even with a malformed code. isNameAllowed("") is true only when the allow list
        // is empty, because the empty-list check precedes the empty-name rejection.
        if (DzPrinter.isAutoConnect() && isKnownDzName(name) && isNameAllowed(""))
            return ResultCode.TYPE_SPP_ALT;

        // Code layout: up to two uppercase letters, 4 or 5 digits, 2 to 5 digits or uppercase
        // letters, then 2 digits, 8 to 14 characters in all.
        if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$", nameuuid))
            return FallbackResolver.resolveName(name, options);

        String namecode = nameuuid;
        String namebase = "";

        // 识别码开头的一到两个字母是前缀，参与校验计算
        int realcode = 0;
        boolean digitOnly = TextUtils.isDigitsOnly(namecode);
        // Given the pattern, a non-digit at index 1 means two prefix letters and a non-digit only
        // at index 0 means one. The letters' char codes enter the sum with weights 11 and 13, or
        // 17 for a single letter; for example, "AB" adds 65×11 + 66×13 = 1573.
        if (!Character.isDigit(namecode.charAt(1))) {
            namebase = namecode.substring(0, 2);
            realcode += namebase.charAt(0) * 11 + namebase.charAt(1) * 13;
            namecode = namecode.substring(2);
        } else if (!Character.isDigit(namecode.charAt(0))) {
            namebase = namecode.substring(0, 1);
            realcode += namebase.charAt(0) * 17;
            namecode = namecode.substring(1);
        }

        if (namecode.length() < 8)
            return FallbackResolver.resolveName(name, options);

        // The prefix, or "" when there is none, goes through the allow and deny rules. "D" and "O"
        // always pass, and an empty prefix passes only when the allow list is empty.
        if (!isNameAllowed(namebase))
            return FallbackResolver.resolveName(name, options);

        // 第 4 位是校验位；纯数字、长度不足 9 位且校验位为 0 的不做校验
        if (!digitOnly || namecode.length() >= 9 || namecode.charAt(3) != '0') {
            // Digit-only codes are weighted by digit value and other codes by char code, so '0'
            // counts as 0 here and 48 in the else branch. Weights are ×2, ×3 and ×5 for indices
            // 0–2; index 3 is skipped as the check digit, then ×7 at even and ×9 at odd indices
            // from 4 on.
            if (digitOnly) {
                realcode += (namecode.charAt(0) - '0') << 1;
                realcode += (namecode.charAt(1) - '0') * 3;
                realcode += (namecode.charAt(2) - '0') * 5;
                for (int i = 4; i < namecode.length(); i++) {
                    realcode += (namecode.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
                }
            } else {
                realcode += namecode.charAt(0) << 1;
                realcode += namecode.charAt(1) * 3;
                realcode += namecode.charAt(2) * 5;
                for (int i = 4; i < namecode.length(); i++) {
                    realcode += namecode.charAt(i) * ((i & 1) == 0 ? 7 : 9);
                }
            }
            // Example: "12345678" sums 2+6+15+35+54+49+72 = 233, and 233 % 10 = 3 selects '2' from
            // the table; that differs from the '4' at index 3, so the name falls back. The sum is
            // never negative, so the index stays in 0–9.
            if ("5682904137".charAt(realcode % 10) != namecode.charAt(3))
                return FallbackResolver.resolveName(name, options);
        }

        // Indices 1–2 lie inside the mandatory 4-digit run, so parseInt always gets two digits.
        // "12345678" gives "23" / 20 = 1, which maps to TYPE_BLE; realcode is reused to hold the
        // type.
        realcode = Integer.parseInt(namecode.substring(1, 3)) / 20;
        switch (realcode) {
            case 0:
                realcode = ResultCode.TYPE_OTHER;
                break;
            case 1:
                realcode = ResultCode.TYPE_BLE;
                break;
            case 2:
                realcode = ResultCode.TYPE_DUAL;
                break;
            // Type digits 60–99 give a quotient of 3 or 4 and are handed to the fallback.
            default:
                return FallbackResolver.resolveName(name, options);
        }
        if (options != null) {
            // The code character at index 4 sets the values only for codes of 9 or more
            // characters. For example, digit 7 passes true for flag 4096 and picks
            // SpeedTable.densities[2].
            if (namecode.length() >= 9 && Character.isDigit(namecode.charAt(4))) {
                int digit = namecode.charAt(4) - '0';

                // 0x1000 标志位由第 5 位是否 >= 5 决定
                options.flags = LinearBarcodeWriter.Span.withFlag(options.flags, 4096, digit >= 5);
                options.printDpi = SpeedTable.densities[digit % 5];
            } else {
                // Otherwise bit 0x1000 is cleared, and the dpi depends only on whether a letter
                // prefix was present.
                options.flags &= ~0x1000;

                if (TextUtils.isEmpty(namebase))
                    options.printDpi = 203;
                else
                    options.printDpi = 300;
            }
        }
        return realcode;
    }

    /**
     * 读取指定的地址对应的远程蓝牙设备。
     *
     * @param adapter 一个蓝牙适配器。
     * @param address 一个蓝牙地址。
     * @return 如果该地址对应的蓝牙设备存在，则返回这个蓝牙设备。
     */
    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        if (adapter == null || TextUtils.isEmpty(address))
            return null;
        try {
            if (adapter.isEnabled()) {
                return adapter.getRemoteDevice(address);
            }
            // 本机蓝牙没有打开，尝试打开一下就行
            if (!adapter.enable())
                return null;
            // Android's enable() only starts turning the adapter on and reports whether that start
            // succeeded, so the device is looked up without waiting for the adapter to be on.
            return adapter.getRemoteDevice(address);
        } catch (Throwable e) {
            // Any exception, including Android's IllegalArgumentException for a malformed address,
            // is logged and yields null.
            LOG.error("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
        }
        return null;
    }

    /**
     * 读取指定的地址对应的远程蓝牙设备。
     *
     * @param address 一个蓝牙地址。
     * @return 如果该地址对应的蓝牙设备存在，则返回这个蓝牙设备。
     */
    public static BluetoothDevice getRemoteDeviceFromDefaultAdapter(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || TextUtils.isEmpty(address))
                return null;
            return getRemoteDevice(adapter, address);
        } catch (Throwable e) {
            LOG.error("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
        }
        return null;
    }

    /**
     * 获取指定蓝牙设备对应的地址。
     *
     * @param device 一个蓝牙设备对象。
     * @return 返回对应的蓝牙地址。<b>返回NULL表示参数不合法或者读取地址失败。</b>
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        if (device == null)
            return null;

        try {
            // The address is passed through StringUtils.normalize, the same function applied to
            // names, before it is returned; any exception gives null.
            return StringUtils.normalize(device.getAddress());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 罗列已经绑定的智能标签打印机。
     *
     * @param filters 名称过滤条件，参见 NameFilter。
     * @param level   过滤器级别，大于 0 时直接接受 D 型名称，大于等于 2 时也直接接受 O 型名称。
     * @return 返回符合过滤器要求的打印机列表，已排序。
     */
    public static List listPrinters(String filters, int level) {
        // Works in two passes: first it keeps bonded devices whose names parseNameCode recognizes,
        // then it applies the caller's filter to those.
        ScanResultList results = new ScanResultList();
        Set devices = getBondedDevices();
        Set selfs = new HashSet();
        if (devices != null) {
            for (Object device : devices) {
                if (isDeviceRecognized((BluetoothDevice) device)) {
                    selfs.add(device);
                }
            }
        }
        // With no recognized device, the empty list returns before any filter is built.
        if (selfs.isEmpty()) {
            return results;
        }

        NameFilter nameFilter = new NameFilter(filters, level);
        for (Object obj : selfs) {
            BluetoothDevice device = (BluetoothDevice) obj;
            String name = device.getName();
            if (nameFilter.accepts(name)) {
                // Each entry's address type is derived from the name via getAddressType, not from
                // the type the device itself reports.
                results.add(new IDzPrinter.PrinterEntry(name, getDeviceAddress(device), getAddressType(name)));
            }
        }

        // Sorted with IndexComparator before returning.
        results.sort(new IndexComparator());
        return results;
    }

    /**
     * 为只支持 BLE 的设备准备经典蓝牙连接：先让系统通过 SDP 获取其服务列表。
     */
    public static boolean prepareLeDevice(BluetoothDevice device) {
        try {
            // fetchUuidsWithSdp only starts the SDP query and the UUIDs arrive later by broadcast,
            // so true means the request was sent; a null device gives false.
            return device != null && device.fetchUuidsWithSdp();
        } catch (Throwable e) {
            LOG.error("BluetoothUtils.prepareLeDevice() failed for %s", e.toString());
        }
        return false;
    }

    public static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                // Each close has its own guard, so a failing stream close does not keep the socket
                // itself from being closed.
                socket.getInputStream().close();
            } catch (Throwable e) {
                // do nothing
            }
            try {
                socket.getOutputStream().close();
            } catch (Throwable e) {
                // do nothing
            }
            try {
                socket.close();
            } catch (Throwable e) {
                // do nothing
            }
        }
    }

    public static boolean isAdapterEnabled() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        } catch (Throwable e) {
            LOG.error("BluetoothUtils.isAdapterEnabled() failed for %s", e.toString());
        }
        return false;
    }

    /**
     * 通过反射调用指定蓝牙设备的 setPin。
     *
     * @param device 一个待配对管理的蓝牙设备。
     * @param PIN    这个蓝牙设备的配对 PIN 值。
     * @return 返回 setPin 的结果，失败则返回 false
     */
    public static boolean setPin(BluetoothDevice device, byte[] PIN) {
        try {
            // Calls setPin by reflection, and the cast unboxes invoke's Boolean. A null device, a
            // missing method or a failing invocation all end in false.
            return (boolean) device.getClass().getMethod("setPin", byte[].class).invoke(device, PIN);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean matchesNameFilter(String name, String enabledNames) {
        if (parseNameType(name) == ResultCode.TYPE_SPP)
            return false;
        // The name must be recognized first and then pass a level-2 filter built from
        // enabledNames, so both "-D" and "-O" codes bypass its rules.
        return new NameFilter(enabledNames).accepts(name);
    }

    public static IDzPrinter.AddressType getAddressTypeOf(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        // DEVICE_TYPE_UNKNOWN and any other value fall to the default and share the classic SPP
        // result.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            default:
                return IDzPrinter.AddressType.SPP;
            case BluetoothDevice.DEVICE_TYPE_LE:
                return IDzPrinter.AddressType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return IDzPrinter.AddressType.DUAL;
        }
    }

    /**
     * 根据蓝牙地址获取对应的蓝牙名称。
     *
     * @param adapter 一个蓝牙适配器。
     * @param address 一个蓝牙地址。
     * @return 如果该地址对应的蓝牙设备存在，则返回这个蓝牙设备对应的名称，否则返回空字符串("")。
     */
    public static String getDeviceName(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            // A null device gives "", but getName() itself can still return null here.
            return device == null ? "" : device.getName();
        } catch (Throwable e) {
            // do nothing
        }
        return "";
    }

    /**
     * 根据蓝牙地址获取对应的蓝牙名称。
     *
     * @param address 一个蓝牙地址。
     * @return 如果该地址对应的蓝牙设备存在，则返回这个蓝牙设备对应的名称，否则返回空字符串("")。
     */
    public static String getDeviceNameByAddress(String address) {
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 以 UTF-8 编码的字符串设置指定蓝牙设备的 PIN 值。
     *
     * @param device 一个待配对管理的蓝牙设备。
     * @param pin    这个蓝牙设备的配对 PIN 值。
     * @return 返回 setPin 的结果，失败则返回 false
     */
    public static boolean setPinString(BluetoothDevice device, String pin) {
        try {
            // A null pin or an encoding failure throws inside the try and is reported as false.
            return setPin(device, pin.getBytes("UTF-8"));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 读取指定的地址对应的已经绑定在本机上的远程蓝牙设备。
     *
     * @param adapter 一个蓝牙适配器。
     * @param address 一个蓝牙地址。
     * @return 如果这个地址对应的蓝牙设备存在并且已经绑定在本机上，则返回这个蓝牙设备。
     */
    public static BluetoothDevice findBondedDevice(BluetoothAdapter adapter, String address) {
        try {
            // A null adapter or address throws inside the try and ends in null; addresses are
            // compared ignoring case.
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    if (device != null && address.equalsIgnoreCase(device.getAddress())) {
                        return device;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取指定的地址对应的已经绑定在本机上的远程蓝牙设备。
     *
     * @param address 一个蓝牙地址。
     * @return 如果这个地址对应的蓝牙设备存在并且已经绑定在本机上，则返回这个蓝牙设备。
     */
    public static BluetoothDevice findBondedDeviceByAddress(String address) {
        return findBondedDevice(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 读取已经绑定在本机上的蓝牙设备清单。
     *
     * @return 返回已经绑定在本机上的蓝牙设备清单。
     */
    public static Set getBondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.getBondedDevices();
            }
        } catch (Throwable e) {
            LOG.error("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        // Returns an empty HashSet when there is no adapter or the call throws, so callers can
        // iterate without a null check.
        return new HashSet();
    }

    /**
     * 获取指定的地址对应的远程蓝牙设备的绑定状态。
     *
     * @param adapter 一个蓝牙适配器。
     * @param address 一个蓝牙地址。
     * @return 返回该地址对应的远程蓝牙设备的绑定状态，失败时返回 BOND_NONE。
     */
    public static int getBondState(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = getRemoteDevice(adapter, address);
            if (device != null)
                return device.getBondState();
            return BluetoothDevice.BOND_NONE;
        } catch (Throwable e) {
            // Every failure, from a bad address to a disabled adapter that cannot be enabled, is
            // reported as BOND_NONE.
            return BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * 获取指定的地址对应的远程蓝牙设备的绑定状态。
     *
     * @param address 一个蓝牙地址。
     * @return 返回该地址对应的远程蓝牙设备的绑定状态，失败时返回 BOND_NONE。
     */
    public static int getBondStateByAddress(String address) {
        return getBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * 通过反射调用 createBond，尝试建立指定蓝牙设备的蓝牙绑定关系。
     *
     * @param device 已经绑定或者已经扫描到的蓝牙设备。
     */
    public static boolean createBond(BluetoothDevice device) {
        try {
            // Calls createBond by reflection; a null device or any reflection failure ends in
            // false.
            return (boolean) device.getClass().getMethod("createBond").invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 通过反射调用 removeBond，尝试删除指定蓝牙设备的蓝牙绑定关系。
     *
     * @param device 已经绑定或者已经扫描到的蓝牙设备。
     * @return 返回执行结果。
     */
    public static boolean removeBond(BluetoothDevice device) {
        try {
            // Calls removeBond by reflection, with the same false-on-failure rule as createBond.
            return (boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 去除名称中最后一个「-」及之后的部分。
     */
    public static String stripSuffix(String name) {
        if (TextUtils.isEmpty(name))
            return name;
        int i = name.lastIndexOf('-');
        // i > 0 leaves names that start with '-' unchanged; for example, "LP-A-123" becomes
        // "LP-A", while "-123" stays "-123".
        return i > 0 ? name.substring(0, i) : name;
    }

    /**
     * 名称筛选器。
     *
     * <ul>
     * <li>如果没有指定任何筛选条件，则全部接受。</li>
     * <li>条件以「;」分隔，前缀「-」表示排除；含正则字符的条件按正则表达式匹配。名称本身和去除「-」之后部分的名称都参与校验。</li>
     * </ul>
     */
    public static final class NameFilter {
        /**
         * Matches any name ending in "-D" followed by a code of the same shape parseNameCode
         * accepts; oPattern does the same for "-O".
         */
        public static Pattern dPattern = Pattern.compile(".*-D[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");
        public static Pattern oPattern = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");
        public List<String> positiveNames = new ArrayList<>();
        public List<String> negativeNames = new ArrayList<>();
        public List<Pattern> positivePatterns = new ArrayList<>();
        public List<Pattern> negativePatterns = new ArrayList<>();
        /**
         * 1 enables the "-D" shortcut in accepts, and 2 or more also enables the "-O" shortcut; 0
         * or less disables both.
         */
        public int level;

        public NameFilter(String filters) {
            // The one-argument form uses level 2, so both shortcuts apply.
            this(filters, 2);
        }

        public NameFilter(String filters, int level) {
            this.level = level;
            // Entries are separated by ';'; blank entries and a bare '+' or '-' are skipped.
            String names[] = StringUtils.split(filters, ';');
            if (names != null && names.length > 0) {
                for (String name : names) {
                    name = StringUtils.clean(name).trim();
                    if (TextUtils.isEmpty(name))
                        continue;
                    boolean positive = true;
                    switch (name.charAt(0)) {
                        case '+':
                            name = name.substring(1).trim();
                            if (name.isEmpty())
                                continue;
                            break;
                        case '-':
                            name = name.substring(1).trim();
                            if (name.isEmpty())
                                continue;
                            positive = false;
                            break;
                    }
                    // Any of ( ) [ ] { } , ^ $ \ / * ? makes the entry a regex; a '.' alone does
                    // not, so "A.B" stays a literal. An invalid pattern is printed and dropped,
                    // and the rest of the filter still applies.
                    if (StringUtils.indexOfAny(name, "()[]{},^$\\/*?") >= 0) {
                        try {
                            (positive ? positivePatterns : negativePatterns).add(Pattern.compile(name));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        (positive ? positiveNames : negativeNames).add(name);
                    }
                }
            }
        }

        public final boolean accepts(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            }

            // The indexOf tests are cheap pre-checks before the regex. These shortcuts accept
            // before any negative rule is consulted, so a "-" entry cannot exclude a D-code name
            // at level 1 or above.
            if (level > 0 && name.indexOf("-D") > 0 && dPattern.matcher(name).matches())
                return true;
            if (level >= 2 && name.indexOf("-O") > 0 && oPattern.matcher(name).matches())
                return true;

            String baseName = stripSuffix(name);

            // Negative names and patterns are tried on both the stripped and the full name before
            // any positive rule, so exclusion wins over inclusion.
            for (String w : negativeNames) {
                if (StringUtils.matchesEntry(w, baseName))
                    return false;
                if (StringUtils.matchesEntry(w, name))
                    return false;
            }
            for (Pattern p : negativePatterns) {
                if (p.matcher(baseName).matches())
                    return false;
                if (p.matcher(name).matches())
                    return false;
            }
            for (String w : positiveNames) {
                if (StringUtils.matchesEntry(w, baseName))
                    return true;
                if (StringUtils.matchesEntry(w, name))
                    return true;
            }
            for (Pattern p : positivePatterns) {
                if (p.matcher(baseName).matches())
                    return true;
                if (p.matcher(name).matches())
                    return true;
            }
            // Without positive rules every name not excluded passes; with any positive rule,
            // unmatched names are rejected.
            return positiveNames.isEmpty() && positivePatterns.isEmpty();
        }
    }

    /**
     * 打印机参数，可由蓝牙名称中的识别码更新。
     */
    public final static class PrintOptions implements Cloneable {
        /**
         * 协议版本，0 表示打印机信息无效。
         */
        public short protocol = 9999;
        /**
         * 型号编号。
         */
        public short model = 0;
        /**
         * PIN 码，默认为 "0000"。
         */
        public String pin = "0000";
        /**
         * 标志位，0x1000 由蓝牙名称决定。
         */
        public int flags = 0;
        /**
         * 默认取自设置，缺省 203。
         */
        public int printDpi = SocketPrinter.lookupInt(PrinterKeys.KEY_DENSITY, 203);
        /**
         * 默认取自设置，缺省 384。
         */
        public int printWidth = SocketPrinter.lookupInt(PrinterKeys.KEY_SPEED, 384);

        /**
         * Object.clone gives a field-by-field copy; since the class implements Cloneable, the
         * exception branch and its null return are not reached.
         */
        public final PrintOptions copy() {
            try {
                return (PrintOptions) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final Object clone() {
            // Delegates to copy, so both methods return the same copy.
            return copy();
        }

    }
}

package app.bluetooth;

import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.util.Base64;

public abstract class HexUtils {
    public static final class PrinterInfo {
        /**
         * 通信协议版本号
         */
        public short protocol;

        /**
         * 建议的 MTU 数据长度
         */
        public short mtuSize;

        /**
         * 打印分辨率
         */
        public short dpi;

        /**
         * 纸张高度像素
         */
        public short paperHeight;

        /**
         * 写数据间隔（毫秒）
         */
        public short writeInterval;

        /**
         * 打印机 Gatt 服务 UUID 的前 8 位
         */
        public String serviceUuid;

        /**
         * 打印机初始语言
         */
        public char language;

        /**
         * 校验码
         */
        public short checksum;

        /**
         * 解析打印机信息字符串。打印机信息至少16位。
         * @param s 打印机信息字符串，经过 Base64 编码
         */
        public static PrinterInfo parse(String s) {
            // Every rejected input returns null instead of throwing: empty text, fewer than 16
            // chars, wrong prefix, bad Base64 or too few bytes.
            if (StringUtils.isEmpty(s)) {
                return null;
            }
            if (s.length() < 16) {
                return null;
            }
            // The encoded text itself must start with "NT", checked before any decoding.
            if ((s.charAt(0) != 'N') || (s.charAt(1) != 'T')) {
                return null;
            }
            try {
                byte[] data = Base64.getDecoder().decode(s);
                // The fields below read indexes 0 to 13, so at least 14 decoded bytes are
                // required.
                if ((data == null) || (data.length < 14)) {
                    return null;
                }
                if ((data[0] != 0x35) || (data[1] != 0x33)) {
                    return null;
                }
                PrinterInfo pi = new PrinterInfo();
                pi.protocol = (short) (data[2] & 0xff);
                // Stored in units of 20 bytes, e.g. byte 12 gives 240; paper height below uses
                // the same scale.
                pi.mtuSize = (short) ((short) (data[3] & 0xff) * 20);
                pi.dpi = (short) (data[4] & 0xff);
                pi.paperHeight = (short) ((short) (data[5] & 0xff) * 20);
                pi.writeInterval = (short) (data[6] & 0xff);
                // Bytes 7 to 10, written last byte first, e.g. E0 FF 00 00 gives "0000FFE0".
                pi.serviceUuid = HexUtils.toHex(data, 7,11, false);
                pi.language = (char) data[11];
                pi.checksum = (short) IntValue.fromBytes(data[12], data[13]);
                return pi;
            } catch (Throwable e) {
            }
            return null;
        }
    }

    /**
     * 将字节数组指定的区间转换为默认不带 0x（也可以选择是否带上）的十六进制字符串。字节按从后到前的顺序输出
     * @param data 要转换的字节数组
     * @param startIndex 开始位置（包含）
     * @param endIndex 结束位置（不包含）
     * @param hasHeader 是否带有 0x
     */
    public static String toHex(byte[] data, int startIndex, int endIndex, boolean hasHeader) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (hasHeader) {
            sb.append("0x");
        }
        // Walks from endIndex - 1 down to startIndex, so bytes come out reversed; equal indexes
        // yield only the optional header.
        for (int x = endIndex - 1; x >= startIndex; x--) {
            sb.append(IntValue.toHex(data[x]));
        }
        return sb.toString();
    }
}

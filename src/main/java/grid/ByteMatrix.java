package grid;

/**
 * A QR code's modules as the encoder lays them out, one byte each: 1 dark, 0 light.
 */
public final class ByteMatrix {
    private final com.google.zxing.qrcode.encoder.ByteMatrix modules;

    public ByteMatrix(com.google.zxing.qrcode.encoder.ByteMatrix modules) {
        this.modules = modules;
    }

    public int getWidth() {
        return modules.getWidth();
    }

    public int getHeight() {
        return modules.getHeight();
    }

    public byte get(int x, int y) {
        return modules.get(x, y);
    }
}

package tables;

/**
 * Print resolutions, in dpi, by the digit a printer's name carries (modulo 5).
 */
public final class SpeedTable {
    public static final int[] densities = {203, 300, 600, 180, 360};

    private SpeedTable() {
    }
}

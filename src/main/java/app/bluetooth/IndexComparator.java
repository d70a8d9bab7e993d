/*
 * Orders printer entries by their index strings using StringUtils.compare; both arguments must be
 * PrinterEntry objects or the casts throw.
 */
package app.bluetooth;

import com.syrovia.common.StringUtils;
import com.syrovia.printer.IDzPrinter;

import java.util.Comparator;

public final class IndexComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return StringUtils.compare(((IDzPrinter.PrinterEntry) left).index, ((IDzPrinter.PrinterEntry) right).index);
    }
}

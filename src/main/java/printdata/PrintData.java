package printdata;

import java.util.List;

/**
 * The pages of a print job, as bitmaps in print order.
 */
public interface PrintData {
    List getPages();
}

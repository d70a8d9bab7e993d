package support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrovia.printer.DzPrinter;

/**
 * Told when the app turns visible or hidden; passes it on to the printer's loop as event
 * 805306368.
 */
public final class MessageHandler extends Handler {
    private final DzPrinter printer;

    public MessageHandler(DzPrinter printer, Looper looper) {
        super(looper);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message message) {
        printer.sendEmpty(805306368);
    }
}

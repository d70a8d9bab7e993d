package support;

import com.syrovia.common.StateMachine;
import com.syrovia.printer.DzPrinter;

/**
 * The printer's connection and print machine; events no state takes go on to the bond machine.
 */
public final class MainFsm extends StateMachine {
    private final DzPrinter printer;

    public MainFsm(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public int onStateMessage(int state, int event, int param, Object obj) {
        if (state == 0) {
            return printer.dispatchBondEvent(event, param, obj);
        }
        return printer.handleMainState(state, event, param, obj);
    }
}

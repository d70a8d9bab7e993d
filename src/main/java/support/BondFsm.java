/*
 * Hands every state message to the printer's handleBondState, passing the state, event, param and
 * object through and returning its result.
 */
package support;

import com.syrovia.common.StateMachine;
import com.syrovia.printer.DzPrinter;

/**
 * The printer's adapter, bonding and discovery machine.
 */
public final class BondFsm extends StateMachine {
    private final DzPrinter printer;

    public BondFsm(DzPrinter printer, String name) {
        super(name);
        this.printer = printer;
    }

    @Override
    public int onStateMessage(int state, int event, int param, Object obj) {
        return printer.handleBondState(state, event, param, obj);
    }
}

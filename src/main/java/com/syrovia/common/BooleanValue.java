package com.syrovia.common;

/**
 * A boolean read from a drawing or setting value, which may be a Boolean, a number or text.
 */
public final class BooleanValue {
    public final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    /** Null for null or for a value that is no boolean. */
    public static BooleanValue parse(Object o) {
        if (o instanceof Boolean) {
            return new BooleanValue((Boolean) o);
        }
        if (o instanceof Number) {
            return new BooleanValue(((Number) o).intValue() != 0);
        }
        if (o == null) {
            return null;
        }
        String s = o.toString().trim().toLowerCase();
        if (s.equals("true") || s.equals("yes") || s.equals("on")) {
            return new BooleanValue(true);
        }
        if (s.equals("false") || s.equals("no") || s.equals("off")) {
            return new BooleanValue(false);
        }
        IntValue number = IntValue.parse(s);
        return number == null ? null : new BooleanValue(number.value != 0);
    }
}

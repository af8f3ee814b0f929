package app.web;

import java.util.Arrays;

import functions.OneArgAction;

/**
 * Formats one Byte as two lowercase hex digits; 10 gives "0a", -1 gives "ff".
 */
public final class HexByteFormatter implements OneArgAction {
    @Override
    public final Object invoke(Object object) {
        // Any argument other than a Byte throws ClassCastException.
        Object[] args = new Object[] {(Byte) object};
        return String.format("%02x", Arrays.copyOf(args, 1));
    }
}

/*
 * Formats a Byte as two lowercase hex digits, so -1 becomes ff.
 */
package app.web;

import kotlin.jvm.functions.Function1;

public final class HexByteFormatter implements Function1 {
    @Override
    public final Object invoke(Object object) {
        return String.format("%02x", (Byte) object);
    }
}

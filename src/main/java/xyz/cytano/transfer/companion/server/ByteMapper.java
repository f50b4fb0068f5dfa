/*
 * Turns one Byte argument into a value by delegating to one of two static helpers, chosen by the
 * id fixed at construction, so a single class can serve as either of two byte-mapping functions.
 */
package xyz.cytano.transfer.companion.server;

import unnamed.SingleArgFunction;

/**
 * Maps a single byte through one of the route lambdas, chosen by {@link #id}.
 */
public final class ByteMapper implements SingleArgFunction {
    public final int id;

    public ByteMapper(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object arg) {
        int id = this.id;
        // The argument must be a Byte; anything else fails this cast with a ClassCastException.
        Byte b = (Byte) arg;
        switch (id) {
            case 0:
                return FileServer$configureRoutes$2$12.formatByte(b);
            // Every id other than 0 (for example 1 or -5) takes this branch.
            default:
                return FileServer$configureRoutes$2$12$sha256$1.formatHexByte(b);
        }
    }
}

/*
 * Holder of protocol constants; only BASE_VALUE can be seen from outside the class.
 */
package app.payment;

public final class ProtocolConstants {

    public static final int BASE_VALUE = 1;

    private static final int[] LEVELS = {1, 2, 3, 4, 5, 6, 7};

    protected ProtocolConstants() {
    }
}

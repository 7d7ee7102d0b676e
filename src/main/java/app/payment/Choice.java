/*
 * Integer codes FIRST (1) and SECOND (2); values() returns a fresh copy of both.
 */
package app.payment;

// int-backed enumeration
public final class Choice {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    private static final int[] VALUES = {1, 2};

    public static int[] values() {
        return VALUES.clone();
    }

    protected Choice() {
    }
}

/*
 * Integer codes FIRST (1), SECOND (2) and THIRD (3); values() returns a new copy, so callers
 * cannot alter the stored list.
 */
package app.payment;

// int-backed enumeration
public final class Mode {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;
    private static final int[] VALUES = {1, 2, 3};

    public static int[] values() {
        return VALUES.clone();
    }

    protected Mode() {
    }
}

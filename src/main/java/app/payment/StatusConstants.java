/*
 * Holder of status constants; BASE_STATE gives the starting value of RequestRecord.state.
 */
package app.payment;

public final class StatusConstants {

    public static final int BASE_STATE = 1;

    private static final int[] STATE_CODES = {1, 2, 3, 4, 5, 6, 7};

    protected StatusConstants() {
    }
}

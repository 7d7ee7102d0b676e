/*
 * Holds a public default mode of 1 and a private table of modes 1 to 7.
 */
package app.payment;

public final class ModeFlags {

	private static final int[] validModes = new int[] { 1, 2, 3, 4, 5, 6, 7 };

	public static final int defaultMode = 1;

	protected ModeFlags() {
	}
}

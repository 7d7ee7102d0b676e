package app.payment;

/** Library-wide switches set by the client at start and read by the transports. */
public final class PosFlags {

    /** Lets BluetoothDeviceFinder discover and pair an unbonded reader. */
    public static boolean easyPairing;

    public static boolean silentMode;
}

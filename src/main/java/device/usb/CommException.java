package device.usb;

/**
 * Failure of a USB link operation; the code tells which step failed (1 connect, 2 send, 3 receive).
 */
public class CommException extends Exception {

	public CommException(int code) {
		super("USB communication error " + code);
	}
}

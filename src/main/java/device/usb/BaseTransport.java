package device.usb;

/**
 * Timeouts shared by the USB transports, in milliseconds.
 */
abstract class BaseTransport {

	/** How long connect waits for the user to grant the USB permission. */
	protected int permissionTimeout = 30000;

	private int timeout = 2000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	protected int getSendTimeout() {
		return timeout;
	}
}

package device.usb;

import android.content.Context;

/**
 * Hands out the one USB host client of the application.
 */
public final class PaxDeviceScanner {

	private static PaxDeviceScanner instance = null;

	private final UsbHostTransport client;

	private PaxDeviceScanner(Context context) {
		client = new UsbHostTransport(context);
	}

	public static synchronized PaxDeviceScanner getInstance(Context context) {
		if (instance == null) {
			instance = new PaxDeviceScanner(context);
		}
		return instance;
	}

	public UsbPaxClient getClient() {
		return client;
	}
}

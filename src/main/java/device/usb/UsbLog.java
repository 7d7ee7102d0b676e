package device.usb;

import app.payment.NepLogger;

/**
 * Writes the USB transport traces to the library log, each prefixed by its tag.
 */
final class UsbLog {

	private UsbLog() {
	}

	static void info(String tag, String msg) {
		NepLogger.instance.info(tag + ": " + msg);
	}

	static void error(String tag, String msg) {
		NepLogger.instance.severe(tag + ": " + msg);
	}

	static void debug(String tag, String msg) {
		NepLogger.instance.fine(tag + ": " + msg);
	}
}

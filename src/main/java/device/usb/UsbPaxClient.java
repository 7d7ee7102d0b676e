package device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * Client of a PAX card reader attached to the USB host port.
 */
public interface UsbPaxClient {

	/**
	 * One attached USB device, with its interfaces and whether it is a PAX device.
	 */
	interface UsbDeviceEntry {
		UsbDevice getDevice();

		ArrayList<UsbInterface> getInterfaces();

		boolean isSupported();
	}

	ArrayList<UsbDeviceEntry> listDevices();

	void setDevice(UsbDevice device, UsbInterface usbInterface, int endpointType);

	void connect() throws CommException;

	void send(byte[] buffer) throws CommException;

	byte[] receive() throws CommException;

	void disconnect() throws CommException;

	void setTimeout(int timeout);
}

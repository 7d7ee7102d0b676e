package app.payment;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import terminal.PaymentTerminal;

/**
 * Test shadow of a USB connection whose device is the terminal stand-in: bulk OUT transfers go to
 * the terminal and bulk IN transfers read what it answers (the stock shadow ignores the direction).
 * With pax set the device is a PAX card reader speaking the framing UsbHostTransport writes: each
 * command (0 send, 1 receive, 2 status) is answered with its sequence number and checksum.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink extends ShadowUsbDeviceConnection {

    /** Bulk endpoints of 512-byte packets. */
    static final UsbEndpoint OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

    /** The device speaks the PAX framing. */
    static boolean pax;
    /** The next so many PAX answers carry a wrong checksum (after goodAnswers good ones). */
    static int badChecksums, goodAnswers;

    private static PipedOutputStream toDevice;
    private static PipedInputStream fromDevice;
    /** The PAX reader's answer to its last command, not yet read. */
    private static byte[] answer = new byte[0];

    /** Plugs a new device served by the terminal (if any); returns the device's own output. */
    static OutputStream plug(PaymentTerminal terminal, boolean pax) throws IOException {
        ShadowUsbLink.pax = pax;
        badChecksums = goodAnswers = 0;
        answer = new byte[0];
        PipedInputStream deviceIn = new PipedInputStream(toDevice = new PipedOutputStream(), 1 << 16);
        PipedOutputStream deviceOut = new PipedOutputStream(fromDevice = new PipedInputStream(1 << 16));
        if (terminal != null) {
            terminal.presentCardMillis = 0;
            terminal.serve(deviceIn, deviceOut);
        }
        return deviceOut;
    }

    static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    static UsbDevice device(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, productId, 0, 0, 0, null, null, "1",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (pax) {
                    command(Arrays.copyOfRange(buffer, offset, offset + length));
                } else {
                    toDevice.write(buffer, offset, length);
                    toDevice.flush(); // wakes the reader at once
                }
                return length;
            }
            if (pax) {
                return answer(buffer, offset, length);
            }
            for (long end = System.currentTimeMillis() + timeout; fromDevice.available() == 0; Thread.sleep(1)) {
                if (System.currentTimeMillis() >= end) {
                    return -1;
                }
            }
            return fromDevice.read(buffer, offset, Math.min(length, fromDevice.available()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A PAX frame: sequence and id in the low nibbles, their checksum in the high ones. */
    static byte[] frame(int sequence, int id, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[2] = (byte) data.length;
        frame[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 4, data.length);
        int checksum = sequence ^ id;
        for (int i = 2; i < frame.length; i++) {
            checksum ^= frame[i];
        }
        frame[0] = (byte) (sequence | checksum & 0xF0);
        frame[1] = (byte) (id | checksum << 4);
        return frame;
    }

    private static synchronized void command(byte[] command) throws IOException {
        int sequence = command[0] & 0x0F, id = command[1] & 0x0F;
        byte[] data = Arrays.copyOfRange(command, 4, 4 + (command[2] & 0xFF | (command[3] & 0xFF) << 8));
        answer = new byte[0];
        if (!Arrays.equals(frame(sequence, id, data), command)) {
            return; // a wrong checksum gets no answer
        }
        if (id == 1) {
            byte[] out = new byte[Math.min(data[0] & 0xFF | (data[1] & 0xFF) << 8, fromDevice.available())];
            fromDevice.read(out);
            answer = frame(sequence, 1, out);
        } else {
            if (id == 0) {
                toDevice.write(data);
                toDevice.flush();
            }
            ByteBuffer status = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            status.putInt(8, fromDevice.available()).putInt(12, 1 << 16);
            answer = frame(sequence, 2, status.array());
        }
        if (goodAnswers > 0) {
            goodAnswers--;
        } else if (badChecksums > 0) {
            badChecksums--;
            answer[1] ^= 0x10;
        }
    }

    private static synchronized int answer(byte[] buffer, int offset, int length) {
        if (answer.length == 0) {
            return -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        answer = Arrays.copyOfRange(answer, n, answer.length);
        return n;
    }
}

package app.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Bluetooth SPP link to the terminal. One reader thread per connection appends what arrives to
 * received, and receive, hasData and discard consume it under this object's monitor.
 */
public final class BluetoothSppTransport implements Transport {

    private BluetoothSocket socket = null;
    /** null once the connection is closed or its reader thread has stopped */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Thread reader = null;

    /** Unread bytes lie in received[0, receivedLength). */
    private byte[] received = new byte[4096];
    private int receivedLength = 0;

    public BluetoothSppTransport() {
    }

    /**
     * "BT" takes the first bonded reader, "BT://x" the bonded device whose address or name is x,
     * "btspp://<12 hex digits>:<channel>;..." the bonded device with that address. When none is
     * bonded and PosFlags.easyPairing is set, "BT" and addresses are discovered and paired.
     */
    @Override
    public int open(String eftAddress) {

        NepLogger.instance.info("Bluetooth::open() eftAddress " + eftAddress);
        // Any previous connection is dropped even when this open fails.
        close();
        // reader name or address, null for any reader
        String target = null;
        if (eftAddress.startsWith("btspp://")) {
            String hex = eftAddress.substring(8).split(";")[0].replace(":", "");
            if (hex.length() >= 12) {
                target = hex.substring(0, 12).replaceAll("(..)(?!$)", "$1:");
            }
        } else if (eftAddress.startsWith("BT://")) {
            target = eftAddress.substring(5);
        }

        try {
            BluetoothDevice device = null;
            boolean isAddress = target != null && BluetoothAdapter.checkBluetoothAddress(target.toUpperCase());
            if (isAddress) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    for (BluetoothDevice v : adapter.getBondedDevices()) {
                        if (v.getAddress().equalsIgnoreCase(target)) {
                            device = v;
                        }
                    }
                }
            } else {
                device = BluetoothDeviceFinder.findBondedReaderDevice(NepLogger.instance, target);
            }
            // Discovery matches an address or any reader name, never a given name.
            if (device == null && PosFlags.easyPairing && (target == null || isAddress)) {
                device = new BluetoothDeviceFinder().discoverDevice(NepLogger.instance, NepLibrary.appContext, target);
            }
            if (device == null) {
                NepLogger.instance.severe("Bluetooth::open() no device for " + eftAddress);
                return -1;
            }

            NepLogger.instance.info("Bluetooth::open() connecting to " + device.getName() + " @ " + device.getAddress());
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(BluetoothDeviceFinder.DEFAULT_UUID);
            s.connect();
            final InputStream in = s.getInputStream();
            synchronized (this) {
                socket = s;
                outputStream = s.getOutputStream();
                inputStream = in;
                reader = new Thread(() -> readLoop(in), "BluetoothSppTransport");
                reader.start();
            }
        } catch (Exception e) {
            NepLogger.instance.severe("Bluetooth::open() " + e);
            close();
            return -1;
        }
        return 1;
    }

    /**
     * Runs until the stream ends, fails, or close replaces inputStream.
     */
    private void readLoop(InputStream in) {

        byte[] chunk = new byte[1024];
        try {
            int n;
            while ((n = in.read(chunk)) > 0) {
                synchronized (this) {
                    if (inputStream != in) {
                        break;
                    }
                    if (receivedLength + n > received.length) {
                        received = Arrays.copyOf(received, Math.max(2 * received.length, receivedLength + n));
                    }
                    System.arraycopy(chunk, 0, received, receivedLength, n);
                    receivedLength += n;
                    notifyAll();
                }
            }
        } catch (IOException ex) {
            NepLogger.instance.severe("[BT THREAD] Read error..." + ex);
        }
        synchronized (this) {
            // receive then reports a broken link once the buffer is drained
            if (inputStream == in) {
                inputStream = null;
            }
            notifyAll();
        }
    }

    @Override
    public int send(byte[] dataToSend, int len) {

        OutputStream out = outputStream;
        if (out == null) {
            NepLogger.instance.severe("send() socket closed");
            return -1;
        }
        try {
            out.write(dataToSend, 0, len);
            out.flush();
        } catch (IOException ex) {
            NepLogger.instance.severe("send() Write error..." + ex);
            close();
            return -1;
        }
        // 1 = sent data in the dump
        if (NepLogger.instance.isLoggable(Level.FINE)) {
            NepLogger.instance.fine(Crc16.formatFrame(1, dataToSend, 0, len));
        } else if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("send() bytes sent :" + len);
        }
        return len;
    }

    @Override
    public synchronized int close() {

        int rc = 1;
        inputStream = null;
        outputStream = null;
        receivedLength = 0;
        notifyAll();
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        if (socket != null) {
            try {
                socket.close();
                NepLogger.instance.severe("close() Bluetooth socket closed...");
            } catch (IOException ex) {
                NepLogger.instance.severe("close() Bluetooth socket close error :" + ex);
                rc = -1;
            }
            socket = null;
        }
        return rc;
    }

    @Override
    public void flush() {

    }

    /**
     * Returns the bytes read (at most len), 0 when nothing arrived within timeoutms, or -1 when the
     * link is closed and nothing is left to read.
     */
    @Override
    public synchronized int receive(byte[] buffer, int index, int len, int timeoutms, boolean stopIfNak) {

        long startTime = System.currentTimeMillis();
        while (receivedLength == 0) {
            if (inputStream == null) {
                NepLogger.instance.severe("recv() socket closed");
                return -1;
            }
            long left = timeoutms - (System.currentTimeMillis() - startTime);
            if (left <= 0) {
                return 0;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        int n = Math.min(len, receivedLength);
        System.arraycopy(received, 0, buffer, index, n);
        System.arraycopy(received, n, received, 0, receivedLength - n);
        receivedLength -= n;
        // 0 = received data in the dump
        if (NepLogger.instance.isLoggable(Level.FINE)) {
            NepLogger.instance.fine(Crc16.formatFrame(0, buffer, index, n));
        } else if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("recv() bytes received :" + n);
        }
        return n;
    }

    @Override
    public synchronized int discard() {

        if (receivedLength > 0 && NepLogger.instance.isLoggable(Level.WARNING)) {
            NepLogger.instance.warning("[BT THREAD] trash() " + receivedLength);
        }
        receivedLength = 0;
        // fails when the link is closed, as TcpTransport does
        return inputStream == null ? -1 : 0;
    }

    /**
     * Does not wait: true only if bytes are already buffered.
     */
    @Override
    public synchronized boolean hasData(int timeout) {
        return receivedLength > 0;
    }
}

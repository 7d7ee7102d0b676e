/*
 * Part of the payment terminal stand-in (not the app's code): the terminal's end of a link, a
 * Transport over a pair of streams (an accepted TCP socket, or the pipes of a Bluetooth socket
 * under Robolectric). One thread reads the input into a buffer.
 */
package terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.payment.Transport;

public final class StreamTransport implements Transport {

    private final InputStream in;
    private final OutputStream out;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean closed;

    public StreamTransport(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
        Thread reader = new Thread(() -> {
            byte[] chunk = new byte[1024];
            try {
                for (int n; (n = in.read(chunk)) >= 0; ) {
                    synchronized (received) {
                        received.write(chunk, 0, n);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                // the link is gone
            }
            synchronized (received) {
                closed = true;
                received.notifyAll();
            }
        }, "terminal-reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public int send(byte[] data, int len) {
        try {
            out.write(data, 0, len);
            out.flush();
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int close() {
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            return -1;
        }
        return 1;
    }

    @Override
    public int open(String address) {
        return 1;
    }

    @Override
    public void flush() {
    }

    /** Bytes read, 0 when nothing came within the timeout, -1 once the link is closed. */
    @Override
    public int receive(byte[] buffer, int index, int len, int timeoutms, boolean stopIfNak) {
        long end = System.currentTimeMillis() + timeoutms;
        synchronized (received) {
            try {
                while (received.size() == 0 && !closed && System.currentTimeMillis() < end) {
                    received.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return -1;
            }
            if (received.size() == 0) {
                return closed ? -1 : 0;
            }
            byte[] all = received.toByteArray();
            int n = Math.min(len, all.length);
            System.arraycopy(all, 0, buffer, index, n);
            received.reset();
            received.write(all, n, all.length - n);
            return n;
        }
    }

    @Override
    public int discard() {
        return closed ? -1 : 0;
    }

    @Override
    public boolean hasData(int timeout) {
        synchronized (received) {
            return received.size() > 0;
        }
    }
}

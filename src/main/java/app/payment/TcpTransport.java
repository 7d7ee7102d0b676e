package app.payment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

// cette classe gère les communications avec un seveur tcp et les socket
public final class TcpTransport implements Transport {

    private String address = null;
    private String host = null;
    private int port = 0;
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    private PushbackInputStream pushbackInput = null;

    public TcpTransport() {
    }


    /**
     * Reopens the last address. After a failed attempt it waits 1 s, so callers that retry in a
     * loop are throttled. Callers check socket rather than the return value.
     */
    @SuppressWarnings("UnusedReturnValue")
    private int reconnect() {
        int rc = open(address);
        if (rc <= 0) {
            Crc16.sleep(1000);
        }
        return rc;
    }

    @Override
    public int send(byte[] buffer, int length) {

        // socket is null after close or after a failed open. Only one reconnect is tried per
        // call.
        if (socket == null) {
            NepLogger.instance.severe("send() socket closed");
            reconnect();
            if (socket == null) {
                return -1;
            }
        }
        // on verifie au préalable que le flux d'entrée est utilisable
        if (discard() < 0) {
            return -1;
        }
        // On emet
        try {
            outputStream.write(buffer, 0, length);
            outputStream.flush();
        } catch (IOException ex) {
            NepLogger.instance.severe("send() Write error..." + ex);
            // Closing here makes the next send or receive reconnect instead of writing to a
            // broken stream.
            close();
            return -1;
        }
        // 1 = sent data in the dump
        if (NepLogger.instance.isLoggable(Level.FINE)) {
            NepLogger.instance.fine(Crc16.formatFrame(1, buffer, 0, length));
        } else if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("send() bytes sent :" + length);
        }

        return length;
    }

    @Override
    public int close() {

        // The streams are cleared first, so discard and hasData fail even if socket.close throws.
        // socket is nulled on both paths.
        outputStream = null;
        inputStream = null;
        pushbackInput = null;

        if (socket != null) {
            try {
                socket.close();
                NepLogger.instance.severe("close() Client Socket closed...");
                socket = null;
            } catch (IOException ex) {
                NepLogger.instance.severe("close() Socket close error :" + ex);
                socket = null;
                return -1;
            }
        }

        // Also returns 1 when nothing was open.
        return 1;

    }

    @Override
    public int open(String eftAddress) {

        NepLogger.instance.info("IPV4Network::open() eftAddress " + eftAddress);
        // The address is stored before it is validated, so reconnect retries this same string even
        // if it is malformed.
        address = eftAddress;
        // Any previous connection is dropped even when this open fails.
        close();
        // Expects exactly "host:port". A value with more than one colon, such as an IPv6 literal,
        // gives length != 2 and is rejected.
        String s[] = eftAddress.split(":");

        if (s == null || s.length != 2) {
            NepLogger.instance.severe("IPV4Network::open() bad eftAddress " + eftAddress);
            return -1;

        }

        host = s[0];
        try {
            // A port outside 0..65535 passes parseInt but makes InetSocketAddress throw, which the
            // next catch handles.
            port = Integer.parseInt(s[1]);

        } catch (Exception e) {
            NepLogger.instance.severe("IPV4Network::open() " + e);
            return -1;
        }

        try {
            // Get Address of EFT
            InetSocketAddress inputAddress = new InetSocketAddress(InetAddress.getByName(host), port);
            // The connect timeout of 3499 ms does not bound the name lookup done by getByName.
            socket = new Socket();
            // On se connecte au serveur
            socket.connect(inputAddress, 3499);

        } catch (Exception e) {
            NepLogger.instance.severe("IPV4Network::open() " + e);
            host = null;
            socket = null;
            port = 0;
            return -1;
        }

        try {
            // Get an output stream for the socket.
            outputStream = socket.getOutputStream();
            // Get an input file handle from the socket and read the input.
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            NepLogger.instance.severe("IPV4Network::open():" + e);
            return -1;
        }

        try {
            // On fixe un timeout minimal lors de la lecture mais
            // on pourra le modifier plus tard dans la lecture
            socket.setSoTimeout(100);
        } catch (java.net.SocketException e) {
            NepLogger.instance.severe("IPV4Network::open():" + e);
            return -1;
        }

        return 1;

    }

    @Override
    public void flush() {

    }

    @Override
    public int receive(byte[] buffer, int index, int toRead, int timeout, boolean stopIfNak) {

        if (socket == null) {
            NepLogger.instance.severe("recv() socket closed");
            reconnect();
            if (socket == null) {
                return -1;
            }
        }

        // timeout is in milliseconds and replaces the read timeout set by open. A value of 0
        // makes read block indefinitely.
        long startTime = System.currentTimeMillis();

        int lenRead = 0;
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException ex) {
            NepLogger.instance.severe("recv() Timeout Initialisation error :" + ex);
            close();
            return -1;
        }

        while (true) {

            try {
                // On remplit buffer à partir de index et sur toRead octets
                lenRead = inputStream.read(buffer, index, toRead);

            } catch (SocketTimeoutException ex) {
                NepLogger.instance.severe("recv() Read timeout" + ex);
                lenRead = 0;
                break;
            } catch (Exception ex) {
                NepLogger.instance.severe("recv() Read error..." + ex);
                close();
                lenRead = -1;
                break;
            }

            // read returns 0 only when toRead is 0. In that case it keeps retrying until timeout
            // has elapsed.
            if (lenRead == 0 && !Crc16.isTimedOut(startTime, timeout)) {
                continue;
            }
            if (lenRead > 0) {
                // 0 = received data in the dump
                if (NepLogger.instance.isLoggable(Level.FINE)) {
                    NepLogger.instance.fine(Crc16.formatFrame(0, buffer, index, lenRead));
                } else if (NepLogger.instance.isLoggable(Level.INFO)) {
                    NepLogger.instance.info("recv() bytes received :" + lenRead);
                }
            } else {
                // read returns -1 when the peer has closed the stream, so the socket is closed.
                if (lenRead == 0) {
                    NepLogger.instance.info("recv() nothing...");
                } else {
                    NepLogger.instance.severe("recv() error :" + lenRead);
                    // on a une erreur de reception
                    close();
                }
            }
            break;

        }

        // Returns the number of bytes read, 0 on timeout, or -1 on error.
        return lenRead;
    }

    @Override
    public int discard() {

        // Nothing is consumed. A null stream throws NullPointerException, which is caught as well
        // and gives -1.
        try {
            // fails when the stream is closed or missing
            inputStream.available();
        } catch (Exception ex) {
            NepLogger.instance.severe("trash() " + ex);
            return -1;
        }

        return 0;

    }

    @Override
    public boolean hasData(int timeout) {

        // Does not wait. The loop body runs once, and the result is true only if bytes are already
        // buffered.
        long startTime = System.currentTimeMillis();
        int available = 0;
        while (available < 1) {
            try {
                available = inputStream.available();
                if (available > 0) {
                    //detection de data sur la socket
                    break;
                }
                break;

            } catch (Exception ex) {
                NepLogger.instance.severe("wait() available error..." + ex);
                // A null stream means the transport was closed. The reconnect is attempted, but
                // this call still returns false.
                if (inputStream == null) {
                    reconnect();
                }
                return false;
            }

        }
        return available > 0;
    }


}

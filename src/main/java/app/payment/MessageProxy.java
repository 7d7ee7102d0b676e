/*
 * Relays NepMessage traffic over an NspProtocol link. The constructor starts a worker thread that
 * polls the transport. The worker acknowledges and queues PosResponse and EftRequest messages for
 * receive, and answers SrvRequest and WebRequest messages by calling a web service or downloading
 * over HTTP, then replying over the link. send writes outgoing messages and, for a PosRequest,
 * waits until a PosStatus arrives. sendLock orders every use of the link between callers and the
 * worker, and queueLock guards the queue shared with receive. Static fields hold the last activity
 * time and the latest service request state for polling, and stop ends the worker and drops the
 * link.
 */
package app.payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Proxy over the NSP protocol link: sends and receives NepMessage objects and
 * runs a worker thread that handles the incoming messages.
 */
public final class MessageProxy implements Runnable {

    /**
     * Set to null by stop while sendLock is held; every send and receive on it also happens under
     * sendLock.
     */
    private NspProtocol link; // NSP protocol
    /**
     * The same object handed to the NspProtocol, kept so that run can call hasData(0) before
     * reading a frame.
     */
    private final Transport transport;
    /**
     * Passed to each WebServiceClient the worker creates for a CallWS request.
     */
    private boolean verifyHostname; // passed to the web service clients
    /**
     * Static, so all proxies share it. run and send stamp it with the current time on traffic, run
     * sets it to 0 while a SrvResponse is sent or an HttpGet download runs, and startWatchdog
     * stamps it too.
     */
    public static volatile long lastActivityTime; // time of the last activity

    /**
     * Volatile so the worker sees the value that stop writes; run checks it on every pass and
     * again before reading.
     */
    private volatile boolean stopRequested = false;
    /**
     * Held by send for its whole acknowledgement wait, and by run for each poll and the full
     * handling of a message, so the two never read the link at the same time.
     */
    private final ReentrantLock sendLock = new ReentrantLock(); // guards the use of the link
    public final ReentrantLock queueLock = new ReentrantLock(); // guards pendingMessages
    /**
     * Filled by run with PosResponse and EftRequest messages in arrival order; receive takes index
     * 0, so the queue is first in, first out.
     */
    public final List<NepMessage> pendingMessages = new ArrayList<NepMessage>(); // received messages waiting to be read

    /**
     * Set to null by stop after the join and by run when its loop ends, so a second stop skips the
     * join.
     */
    private Thread worker = null;
    /**
     * Filled on demand by run with one client per WEB_SERVICE_URL, reused by later CallWS requests
     * to the same URL; entries are never removed.
     */
    private final Map<String, WebServiceClient> connections = new HashMap<String, WebServiceClient>(); // web service clients by URL

    public MessageProxy(Transport transport, boolean verifyHostname) {
        this.link = new NspProtocol(transport);
        this.transport = transport;
        this.verifyHostname = verifyHostname;
        this.stopRequested = false;

        // The worker starts last, after link and the flags are set, because run reads them
        // straight away.
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Download the file
     *
     * @param strUrl         URL for download
     * @param timeout        connection timeout in ms
     */
    private static DownloadResult downloadHttpFile(String strUrl, int timeout,
                                                    ByteArrayOutputStream buffer, ConnectionCallback callback) {
        // Only SUCCEEDED, WRONG_URL or CONNECTION_FAILED are returned here, never CANCELLED. The
        // body is appended to buffer, so a failure part-way through can leave some bytes in it;
        // run uses the buffer only after SUCCEEDED.
        NepLogger.instance.info("downloadHttpFile() url: " + strUrl + ";" + "timeout: "
                + timeout);
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            url = new URL(strUrl);
            if (strUrl.toUpperCase().startsWith("HTTPS")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                        .openConnection();

                urlConnection = httpsConnection;

                // Installs the JVM default TLS socket factory, so the platform's default trust
                // settings decide which servers are accepted.
                httpsConnection
                        .setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory
                                .getDefault());

            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // One value bounds both the connect and each read; a timeout of 0 means waiting
            // without limit.
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.connect();

            // Any status of 400 or higher is turned into an IOException, so it ends in the
            // CONNECTION_FAILED branch; lower codes go on to read the body.
            if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException();
            }

            NepLogger.instance.info("downloadHttpFile() Save reply into expected file");

            inputStream = urlConnection.getInputStream();
            byte[] buff = new byte[4096];
            int len;

            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((len = inputStream.read(buff)) != -1) {
                buffer.write(buff, 0, len);
            }

            return DownloadResult.SUCCEEDED;

        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it has to be caught first to
            // be reported as WRONG_URL.
            NepLogger.instance.severe("downloadHttpFile() Wrong web service URL: "
                    + e.getMessage());
            return DownloadResult.WRONG_URL;

        } catch (IOException e) {
            NepLogger.instance
                    .severe("downloadHttpFile() Failed to connect to web service: "
                            + e.getMessage());

            return DownloadResult.CONNECTION_FAILED;

        } finally {
            // Runs after the return value has been chosen, so the cleanup never changes the
            // result.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                NepLogger.instance.severe("downloadHttpFile() Failed to close IO streams");
            }
        }
    }

    /**
     * The SRV_ fields of the latest SrvRequest that carried SRV_MESSAGE_TYPE. The worker writes
     * them, and they are volatile so readers on other threads see those writes.
     */
    private static volatile String serviceMessageType, serviceSubMessageType, serviceTransStatus;
    /**
     * Set when a CallWS reply came back with zero bytes, including the case where sendWithTimeout
     * gave up; consumeEmptyReply reads and clears it.
     */
    private static volatile boolean serviceEmptyReply;

    /**
     * Clears the three strings but leaves serviceEmptyReply unchanged; isServiceCompleted then
     * stays false until a new SrvRequest sets them.
     */
    public static void resetServiceFields() {
        serviceMessageType = serviceSubMessageType = serviceTransStatus = null;
    }

    /**
     * Runs the call on a ProcessingThread and waits for at most timeout plus one second; for
     * example, 5000 gives a 6000 ms join. An error recorded by the thread is rethrown as a
     * RuntimeException, which run catches and reports as GLOBAL_STATUS 4.
     */
    private byte[] sendWithTimeout(WebServiceClient client, final byte[] data,
                                   final boolean zla, final int timeout) {
        ProcessingThread p = new ProcessingThread(this, client, data, zla, timeout);
        p.start();

        try {
            p.join(timeout + 1000);
        } catch (InterruptedException e) {
            NepLogger.instance.severe("send() Interrupted" + e);
        }
        if (p.error != null) {
            NepLogger.instance.severe("send() Exception during sendWithTimeout " + p.error);
            throw new RuntimeException(p.error);
        }

        // Checked after the error, so a failed thread is reported as an exception rather than a
        // timeout. The interrupt asks the thread to stop without waiting for it, and the empty
        // array that follows counts in run as an empty successful reply.
        if (!p.finished) {
            NepLogger.instance.severe("send() sending thread is blocked ? " + p.error);

            p.interrupt();

            return new byte[0];
        }

        return p.result;

    }

    /** Arms the inactivity watch of a sent request: the watchdog counts from now. */
    public static void startWatchdog() {
        // Writes the same static field that run and send stamp, so any later traffic moves the
        // starting point forward.
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * True only when the stored SRV_SUB_MESSAGE_TYPE is exactly "Completion" and SRV_TRS_STATUS is
     * exactly "1". A SrvRequest without SRV_MESSAGE_TYPE leaves the earlier values in place, so
     * the answer can carry over from a previous request.
     */
    public static boolean isServiceCompleted() {
        boolean isCompleted = false;
        if (serviceSubMessageType != null && "Completion".contentEquals(serviceSubMessageType)
                && serviceTransStatus != null && "1".contentEquals(serviceTransStatus)) {
            isCompleted = true;
        }
        return isCompleted;
    }

    /**
     * Read and clear: returns true once for each empty reply, then false until run records another
     * one.
     */
    public static boolean consumeEmptyReply() {
        if (!serviceEmptyReply) {
            return false;
        }
        serviceEmptyReply = false;
        return true;
    }

    /**
     * Logs each message it drops before emptying the queue. It does not take queueLock itself;
     * send calls it while holding sendLock, and stop calls it after joining the worker.
     */
    private void clearMessageVector() {
        Iterator<NepMessage> iterator = this.pendingMessages.iterator();

        while (iterator.hasNext()) {
            NepMessage msg = iterator.next();
            NepLogger.instance.severe("[Proxy] clearMessageVector() this message will never be read "
                    + msg.buffer);
        }

        this.pendingMessages.clear();
    }

    /**
     * Sends a message. The message must have a MESSAGE_NAME; a PosRequest
     * waits for its PosStatus acknowledgement.
     */
    public final int send(NepMessage msg) {
        // Returns -1 when MESSAGE_NAME is missing or empty, and otherwise the result of link.send,
        // where a positive value counts as sent. A PosRequest returns 0 if no frame arrives, if
        // its PosStatus is not "1", or if an old PosResponse shows that request already succeeded.
        int nRet;

        try {
            // While send holds sendLock, run cannot poll the link, so the PosStatus wait below
            // sees every incoming frame.
            this.sendLock.lock();
            String messageName = msg.getFieldAt("MESSAGE_NAME", 0);

            boolean waitingStatus = false;
            byte nTxClass = (byte) 4;

            if (messageName == null || messageName.isEmpty()) {
                NepLogger.instance.severe("[Proxy] send() wrong message as MESSAGE_NAME is mandatory");
                nRet = -1;
            } else {
                // A new PosRequest drops any queued messages so receive cannot hand back one that
                // arrived before it, and PROXY_V is added to the outgoing text.
                if (messageName.contentEquals("PosRequest")) {
                    waitingStatus = true;
                    clearMessageVector();
                    msg.setField("PROXY_V", "1");

                } else {
                    waitingStatus = false;
                }

                byte[] message;
                try {
                    // ISO-8859-1 maps each char from 0 to 255 to one byte and back, so the field
                    // text and the bytes on the wire match one to one.
                    message = msg.buffer.getBytes("ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    message = msg.buffer.getBytes();
                }
                nRet = this.link.send(message, nTxClass);

                // Loops only while the last send returned a positive value and no final status has
                // been seen. Each branch below clears waitingStatus, sets nRet to 0, or keeps
                // waiting for another frame.
                while ((nRet > 0) && waitingStatus) {
                    String messageStatus = "";

                    // Each pass calls receive(3500) again, so unrelated frames extend the wait; a
                    // null result ends the loop with 0.
                    byte[] response = this.link.receive(3500);

                    if (response != null) {
                        NepMessage messageRx = new NepMessage();
                        try {
                            messageRx.buffer = new String(response, "ISO-8859-1");
                        } catch (UnsupportedEncodingException e) {
                            messageRx.buffer = new String(response);
                        }
                        String messagerxName = messageRx.getField("MESSAGE_NAME");

                        if (messagerxName != null && messagerxName.contentEquals("PosStatus")) {
                            messageStatus = messageRx.getField("GLOBAL_STATUS");

                            // A missing GLOBAL_STATUS is treated the same as a refusal.
                            if (messageStatus == null || !messageStatus.contentEquals("1")) {

                                NepLogger.instance.severe("[Proxy] send() Message has not been acknowledged");
                                waitingStatus = false;
                                nRet = 0;
                            } else {

                                if (NepLogger.instance.isLoggable(Level.FINE)) {
                                    NepLogger.instance.fine("[Proxy] send() Message acknowledged");
                                }

                                MessageProxy.lastActivityTime = System.currentTimeMillis();
                                waitingStatus = false;
                            }
                        } else if (messagerxName != null && messagerxName.contentEquals("PosResponse")) {
                            // A PosResponse seen here belongs to an earlier request. It is
                            // acknowledged with a PosStatus that echoes its MESSAGE_TYPE and
                            // MESSAGE_ID, and then its own GLOBAL_STATUS decides the next step.
                            NepLogger.instance.severe("[Proxy] send() We received a response of an old request");

                            // acknowledge the old response
                            NepMessage msgrsp = new NepMessage();
                            msgrsp.setField("MESSAGE_NAME", "PosStatus");
                            msgrsp.setField("MESSAGE_TYPE",
                                    messageRx.getField("MESSAGE_TYPE"));
                            msgrsp.setField("MESSAGE_ID",
                                    messageRx.getField("MESSAGE_ID"));
                            msgrsp.setField("GLOBAL_STATUS",
                                    "1");
                            try {
                                this.link.send(msgrsp.buffer.getBytes("ISO-8859-1"), nTxClass);
                            } catch (UnsupportedEncodingException e) {
                                this.link.send(msgrsp.buffer.getBytes(), nTxClass);
                            }
                            messageStatus = messageRx.getField("GLOBAL_STATUS");
                            // If the earlier request failed, the current message is sent again and
                            // the loop keeps waiting with the new nRet. If it succeeded, 0 is
                            // returned at once, and the log notes that the request may now exist
                            // twice.
                            if (messageStatus == null || !messageStatus.contentEquals("1")) {
                                // the old request failed, send the current one again
                                try {
                                    nRet = this.link.send(msg.buffer.getBytes("ISO-8859-1"), nTxClass);
                                } catch (UnsupportedEncodingException e) {
                                    nRet = this.link.send(msg.buffer.getBytes(), nTxClass);
                                }

                            } else {
                                NepLogger.instance.severe("[Proxy] send() The request was successful there is a doublon possibility");
                                nRet = 0;
                            }
                        } else {
                            // keep waiting for the status
                            NepLogger.instance.severe("[Proxy] send() wrong message received while waiting status. This message is lost forever...");
                        }
                    } else {
                        nRet = 0;
                    }
                }
            }
        } finally {
            // Released on every path, including when the link or message calls throw.
            this.sendLock.unlock();
        }
        return nRet;
    }

    /**
     * Receive a messages
     *
     * @param message message to be received
     * @param timeout Timeout for the function
     */
    public final int receive(NepMessage message, int timeout) {
        // Returns 1, with message.buffer replaced by the oldest queued message, or 0 once
        // Crc16.isTimedOut reports the timeout spent since entry. Because the loop is a do-while,
        // the queue is checked at least once, and with timeout 0 there is no pause between checks.
        int nStatus = 0;
        long timeStart = System.currentTimeMillis();

        do {
            // queueLock is released before each pause, so run can add messages in the meantime.
            this.queueLock.lock();
            if (!this.pendingMessages.isEmpty()) {
                NepMessage msg = this.pendingMessages.get(0);
                this.pendingMessages.remove(0);
                message.buffer = msg.buffer;
                nStatus = 1;
            }

            this.queueLock.unlock();
            if (nStatus == 0 && timeout != 0) {
                Crc16.sleep(1);
            }
        } while (nStatus == 0 && !Crc16.isTimedOut(timeStart, timeout));

        return nStatus;
    }

    @Override
    public final void finalize() {
        // Ends the worker when the object is collected; if stop was already called, worker is null
        // and the join is skipped.
        stop();
        try {
            super.finalize();
        } catch (Throwable e) {
            NepLogger.instance.severe("[Proxy] finalize() " + e);
        }
    }

    public final void stop() {
        Thread worker = this.worker;
        if (worker != null) {
            // Setting the flag ends run after its current pass, which may include a whole web
            // service call or download done while holding sendLock; the join waits for that pass.
            this.stopRequested = true;

            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.worker = null;
        }

        // Setting link to null under sendLock means it never disappears in the middle of a send.
        this.sendLock.lock();

        if (this.link != null) {
            this.link = null;
        }

        this.sendLock.unlock();

        // Any messages still queued are logged and dropped.
        clearMessageVector();
    }

    /**
     * Each pass takes sendLock, reads at most one frame when transport.hasData(0) reports data,
     * handles it fully, then releases the lock before Crc16.sleep(1). An exception that escapes
     * the handling ends the loop and the thread.
     */
    @Override
    public final void run() {

        try {
            NepLogger.instance.info("[Proxy] run() Started");

            do {
                try {
                    this.sendLock.lock();
                    // check if something has been received
                    if (!this.stopRequested && this.transport != null && this.transport.hasData(0)) {
                        NepLogger.instance.info("[Proxy] run() something received");

                        byte[] buffer = this.link.receive(1);
                        // A null frame despite hasData is only logged, and nothing is sent back.
                        if (buffer == null) {
                            NepLogger.instance.warning("[Proxy] run() no message received");
                        } else {
                            NepLogger.instance.info("[Proxy] run() message received");
                            NepMessage message = new NepMessage();
                            try {
                                message.buffer = new String(buffer, "ISO-8859-1");
                            } catch (UnsupportedEncodingException e) {
                                message.buffer = new String(buffer);
                            }

                            // Every received frame counts as activity, even before its name is
                            // checked.
                            MessageProxy.lastActivityTime = System.currentTimeMillis();

                            String messageName = message.getField("MESSAGE_NAME");

                            if (messageName == null) {
                                NepLogger.instance.severe("[Proxy] dealMessage() No MESSAGE_NAME !");
                            } else if (messageName.contentEquals("PosStatus")) {
                                // forget about it
                                NepLogger.instance.severe("[Proxy] dealMessage() PosStatus received by the proxy...");
                            } else if (messageName.contentEquals("PosResponse") ||
                                    messageName.contentEquals("EftRequest")) {

                                // acknowledge
                                if (messageName.contentEquals("PosResponse")) {
                                    // Only a PosResponse is acknowledged here; an EftRequest is
                                    // queued without a PosStatus. The acknowledgement echoes
                                    // MESSAGE_TYPE and MESSAGE_ID with GLOBAL_STATUS 1.
                                    NepMessage messageTx = new NepMessage();
                                    messageTx.setField("MESSAGE_NAME", "PosStatus");
                                    messageTx.setField(
                                            "MESSAGE_TYPE",
                                            message.getField("MESSAGE_TYPE"));
                                    messageTx.setField("MESSAGE_ID",
                                            message.getField("MESSAGE_ID"));

                                    messageTx.setField("GLOBAL_STATUS",
                                            "1");

                                    try {
                                        this.link.send(messageTx.buffer.getBytes("ISO-8859-1"),
                                                (byte) 4);
                                    } catch (UnsupportedEncodingException e) {
                                        this.link.send(messageTx.buffer.getBytes(),
                                                (byte) 4);
                                    }

                                }

                                // store the message
                                NepMessage msg = new NepMessage();
                                // A new NepMessage holding the same text is queued, and receive
                                // later copies only that buffer.
                                msg.buffer = message.buffer;

                                this.queueLock.lock();
                                this.pendingMessages.add(msg);
                                this.queueLock.unlock();
                            } else if (messageName.contentEquals("SrvRequest")) {
                                // CallWS needs WEB_SERVICE_URL, TIMEOUT and a payload. DATA is
                                // used before DATA_ZLA, and zla records which one was used so the
                                // reply goes back in the same field.
                                String messageType = message.getField("MESSAGE_TYPE");

                                String webServiceURL = message.getField("WEB_SERVICE_URL");

                                String timeout = message.getField("TIMEOUT");
                                String data = message.getField("DATA");
                                boolean zla = false;

                                if (data == null) {
                                    data = message.getField("DATA_ZLA");
                                    if (data != null) {
                                        zla = true;
                                    }
                                }

                                // The SRV_ fields are updated only when SRV_MESSAGE_TYPE is
                                // present, and before the call, so isServiceCompleted reflects
                                // this request while the call runs.
                                serviceMessageType = message.getField("SRV_MESSAGE_TYPE");
                                if (serviceMessageType != null) {
                                    serviceSubMessageType = message.getField("SRV_SUB_MESSAGE_TYPE");
                                    serviceTransStatus = message.getField("SRV_TRS_STATUS");
                                }

                                boolean isSuccess = false;

                                NepMessage msg = new NepMessage();

                                msg.setField("MESSAGE_NAME", "SrvResponse");
                                msg.setField("MESSAGE_TYPE", messageType);

                                byte[] respData = null;

                                if (messageType != null && messageType.contentEquals("CallWS")) {
                                    if (webServiceURL != null
                                            && timeout != null && data != null) {

                                        WebServiceClient client = this.connections.get(webServiceURL);

                                        // Built on first use with this proxy's verifyHostname and
                                        // Mode.FIRST, then cached in connections for later
                                        // requests to the same URL.
                                        if (client == null) {
                                            client = new WebServiceClient(
                                                    new String[]{webServiceURL},
                                                    Mode.FIRST, null, this.verifyHostname);
                                            this.connections.put(webServiceURL, client);
                                        }
                                        byte[] writeData;

                                        try {
                                            writeData = data.getBytes("ISO-8859-1");
                                        } catch (UnsupportedEncodingException e1) {
                                            writeData = data.getBytes();
                                        }
                                        // Used when TIMEOUT is not a plain integer; for example,
                                        // "30s" fails to parse and this default remains.
                                        int nTimeOut = TransactionTypeNames.timeoutMillis;

                                        try {
                                            nTimeOut = Integer.parseInt(timeout);
                                        } catch (Exception e) {
                                            NepLogger.instance.severe("[Proxy] timeout " + timeout + " "
                                                    + e);
                                        }
                                        try {
                                            MessageProxy.lastActivityTime = System.currentTimeMillis();

                                            // Cleared before the call, so a flag left over from an
                                            // earlier request does not survive a call that throws.
                                            MessageProxy.serviceEmptyReply = false;

                                            respData = sendWithTimeout(client, writeData, zla, nTimeOut);

                                            MessageProxy.lastActivityTime = System.currentTimeMillis();

                                            if (respData != null) {
                                                // A zero-length reply, including one from a
                                                // timed-out call, still counts as success and goes
                                                // back as an empty field.
                                                if (respData.length == 0) {
                                                    MessageProxy.serviceEmptyReply = true;
                                                }
                                                data = new String(respData, "ISO-8859-1");
                                                if (zla) {
                                                    msg.setField("DATA_ZLA", data);
                                                } else {
                                                    msg.setField("DATA", data);
                                                }

                                                isSuccess = true;
                                            }
                                        } catch (Exception e) {
                                            // Exceptions from the call, including the
                                            // RuntimeException that sendWithTimeout throws for a
                                            // worker error, leave isSuccess false, so the reply
                                            // carries status 4.
                                            NepLogger.instance.severe("[Proxy] dealMessage() "
                                                    + e);
                                        }

                                    } else {
                                        NepLogger.instance.severe("[Proxy] dealMessage() mandatory parameter missing");
                                    }
                                } else {
                                    NepLogger.instance.severe("[Proxy] dealMessage() bad MESSAGE_TYPE "
                                            + messageType);
                                }

                                // 1 means the call returned; 4 covers a wrong MESSAGE_TYPE, a
                                // missing field and any failed call.
                                if (isSuccess) {
                                    msg.setField("GLOBAL_STATUS",
                                            "1");
                                } else {
                                    msg.setField("GLOBAL_STATUS",
                                            "4");
                                }
                                // lastActivityTime is 0 while the SrvResponse goes out and is
                                // stamped again once link.send returns.
                                MessageProxy.lastActivityTime = 0;
                                try {
                                    this.link.send(msg.buffer.getBytes("ISO-8859-1"),
                                            (byte) 4);
                                } catch (UnsupportedEncodingException e) {
                                    this.link.send(msg.buffer.getBytes(),
                                            (byte) 4);
                                }
                                MessageProxy.lastActivityTime = System.currentTimeMillis();
                            } else if (messageName.contentEquals("WebRequest")) {
                                String messageType = message.getField("MESSAGE_TYPE");

                                String timeout = message.getField("TIMEOUT");

                                String urlField = message.getField("URL");

                                // Stays -1 unless a download succeeds and its bytes are sent, so
                                // every other path reports GLOBAL_STATUS 4.
                                int nRet = -1;

                                if (messageType != null && messageType.contentEquals("HttpGet")) {

                                    int timeOutMs;

                                    // A missing or non-numeric TIMEOUT falls back to 3000, which
                                    // is then used for both the connect and the read timeout.
                                    try {
                                        timeOutMs = Integer.parseInt(timeout);
                                    } catch (Exception e) {
                                        timeOutMs = 3000;
                                    }
                                    // Stays 0 for the whole download and is stamped with the
                                    // current time afterwards, whether the download worked or not.
                                    MessageProxy.lastActivityTime = 0;

                                    ByteArrayOutputStream downloadBuffer = new ByteArrayOutputStream();
                                    DownloadResult downloadResult;

                                    // A missing or empty URL is reported as WRONG_URL without any
                                    // attempt to connect.
                                    if (urlField == null || urlField.isEmpty()) {
                                        downloadResult = DownloadResult.WRONG_URL;
                                    } else {
                                        downloadResult = downloadHttpFile(urlField,
                                                timeOutMs,
                                                downloadBuffer, null);
                                    }

                                    switch (downloadResult) {
                                        case WRONG_URL:
                                        case CONNECTION_FAILED:
                                        case CANCELLED:
                                            NepLogger.instance.severe("[Proxy] dealMessage() Failed to download file: "
                                                    + downloadResult.name());
                                            break;

                                        case SUCCEEDED:
                                            // The downloaded bytes are sent raw with class -1
                                            // rather than 4, and the result of that send decides
                                            // the WebResponse status.
                                            nRet = this.link.send(downloadBuffer.toByteArray(),
                                                    (byte) -1);
                                            break;
                                    }

                                    MessageProxy.lastActivityTime = System.currentTimeMillis();
                                    try {
                                        downloadBuffer.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    NepLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_TYPE: "
                                            + messageType);
                                }

                                // A WebResponse is always sent, even for an unknown MESSAGE_TYPE;
                                // it echoes that type and reports 1 only when nRet is positive.
                                NepMessage messageTx = new NepMessage();
                                messageTx.setField("MESSAGE_NAME",
                                        "WebResponse");
                                messageTx.setField("MESSAGE_TYPE",
                                        messageType);
                                if (nRet > 0) {
                                    messageTx.setField("GLOBAL_STATUS",
                                            "1");
                                } else {
                                    messageTx.setField("GLOBAL_STATUS",
                                            "4");
                                }

                                try {
                                    this.link.send(messageTx.buffer.getBytes("ISO-8859-1"),
                                            (byte) 4);
                                } catch (UnsupportedEncodingException e) {
                                    this.link.send(messageTx.buffer.getBytes(),
                                            (byte) 4);
                                }
                            } else {
                                // An unknown name gets no reply.
                                NepLogger.instance.severe("[Proxy] dealMessage() Unknown MESSAGE_NAME: "
                                        + messageName);
                            }

                            NepLogger.instance.info("[Proxy] run() message handled");
                        }
                    }

                } finally {
                    this.sendLock.unlock();
                }

                // The pause happens outside sendLock, which gives send a chance to take the lock
                // between passes.
                Crc16.sleep(1);
            } while (!this.stopRequested);

            NepLogger.instance.severe("[Proxy] run() Stopped");
        } catch (Exception e) {
            NepLogger.instance.severe("[Proxy] " + e);
        }

        // Reached after a normal stop or after an exception; setting worker to null lets a later
        // stop skip the join.
        this.worker = null;
    }
}

/*
 * Stand-in for the payment terminal (a device, not the app's code). It speaks NSP/NEP over a stream
 * pair with the project's own NspProtocol and NepMessage: each PosRequest gets a PosStatus, then a
 * PosResponse with the request's MESSAGE_TYPE and MESSAGE_ID computed from the request and from
 * this terminal's own state, then the app's PosStatus is read.
 */
package terminal;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.payment.Crc16;
import app.payment.NepMessage;
import app.payment.NspProtocol;
import app.payment.Transport;
import app.payment.ZlibCodec;

public final class PaymentTerminal {

    /** Extended results this terminal gives. */
    public static final int MERCHANT_CODE_MISSING = 3, SERVER_UNREACHABLE = 40, ABORTED = 4, NOT_LOGGED_IN = 5, WRONG_PIN = 12, BAD_AMOUNT = 21,
            NOTHING_TO_PRINT = 30, SIGNATURE = 34;

    /** Serial number; one starting with "22" makes the app send no aborts. */
    public volatile String serialNumber = "31000001";
    /** Time a card takes to be presented; a PosAbort in that time aborts the transaction. */
    public volatile long presentCardMillis = 2000;
    /** Amounts from this one up need the merchant's signature. */
    public volatile long signatureLimit = 10000;
    /** Debits from this amount up are paid by chip and PIN, the holder choosing among the card's applications. */
    public volatile long pinLimit = 5000;
    public volatile String pin = "1234";
    public volatile String[] applications = {"CB", "VISA"};
    /** Time the app is given to answer a prompt (TIMEOUT). */
    public volatile long promptMillis = 30000;
    /** Its acquirer's server, reached through the app at each login (CallWS relays); null for none. */
    public volatile String webServiceUrl;
    /** Time given to a relay (TIMEOUT). */
    public volatile long relayMillis = 3000;
    /** A parameters file the app downloads for it at each login (WebRequest HttpGet); null for none. */
    public volatile String fileUrl;
    /** What came of the last download: "OK <bytes>", "BAD CRC", or the WebResponse status. */
    public volatile String fileCheck;
    /** What the terminal's screen shows (EftDisplay from the app). */
    public volatile String screen = "";

    /** While busy it acknowledges no request. */
    public volatile boolean busy;

    /** Every message received, for a person or a test to read. */
    public final List<NepMessage> received = new CopyOnWriteArrayList<>();

    private static final List<String> TYPES = Arrays.asList("Login", "Logout", "Report", "ReprintLastTrs",
            "LastTransaction", "EftDisplay", "Debit", "Refund", "Reversal", "InitialReservation", "OneTimeReservation", "Advice_Debit",
            "ClosingPayment");

    private String token;
    private String merchantCode;
    private int storedCount;
    private long storedTotal;
    private NepMessage lastTransaction;

    /** Serves one link (its end of a stream pair) on a thread of its own. */
    public Thread serve(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> serve(new StreamTransport(in, out)), "payment-terminal");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on 127.0.0.1:port and serves each connection in turn. */
    public ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(new StreamTransport(socket.getInputStream(), socket.getOutputStream()));
                } catch (Exception e) {
                    // closed, or the app went away
                }
            }
        }, "payment-terminal-tcp");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private void serve(Transport link) {
        NspProtocol nsp = new NspProtocol(link);
        for (NepMessage message; (message = next(link, nsp, Long.MAX_VALUE)) != null; ) {
            if ("PosRequest".equals(message.getField("MESSAGE_NAME"))) {
                NepMessage status = reply(message, "PosStatus");
                boolean known = TYPES.contains(String.valueOf(message.getField("MESSAGE_TYPE")));
                status.setField("GLOBAL_STATUS", known && !busy ? "1" : "2");
                send(nsp, status);
                if (!known || busy) {
                    continue;
                }
                if ("EftDisplay".equals(message.getField("MESSAGE_TYPE"))) {
                    screen = String.valueOf(message.getField("TEXT"));
                    if ("NO_ACK".equals(message.getField("SUB_MESSAGE_TYPE"))) {
                        continue;
                    }
                }
                NepMessage response = type(message, "Login") ? login(message, reply(message, "PosResponse"), link, nsp)
                        : answer(message, link, nsp);
                if (send(nsp, response) > 0) {
                    next(link, nsp, 3500); // the app's PosStatus
                }
            }
        }
        link.close();
    }

    /** The next message within the time, or null once the link is closed. */
    private NepMessage next(Transport link, NspProtocol nsp, long millis) {
        long end = System.currentTimeMillis() + Math.min(millis, Long.MAX_VALUE / 2);
        while (link.discard() >= 0) {
            if (link.hasData(0)) {
                byte[] frame = nsp.receive(1000);
                if (frame != null) {
                    NepMessage message = message(frame);
                    received.add(message);
                    return message;
                }
            } else if (System.currentTimeMillis() >= end) {
                return new NepMessage();
            } else {
                Crc16.sleep(2);
            }
        }
        return null;
    }

    private static int send(NspProtocol nsp, NepMessage message) {
        return nsp.send(message.buffer.getBytes(StandardCharsets.ISO_8859_1), (byte) 4);
    }

    private static NepMessage reply(NepMessage request, String name) {
        NepMessage message = new NepMessage();
        message.setField("MESSAGE_NAME", name);
        message.setField("MESSAGE_TYPE", request.getField("MESSAGE_TYPE"));
        message.setField("MESSAGE_ID", request.getField("MESSAGE_ID"));
        return message;
    }

    /** Adds one more value of a repeatable field. */
    static void add(NepMessage message, String name, String value) {
        message.buffer += name + "=" + value.length() + ":" + value + "\n";
    }

    private static NepMessage refuse(NepMessage response, int extendedResult) {
        response.setField("GLOBAL_STATUS", "2");
        add(response, "EXTENDED_RESULT", Integer.toString(extendedResult));
        return response;
    }

    private synchronized NepMessage answer(NepMessage request, Transport link, NspProtocol nsp) {
        String type = String.valueOf(request.getField("MESSAGE_TYPE"));
        NepMessage response = reply(request, "PosResponse");
        if (type.equals("EftDisplay")) {
            // shown; later displays need no answer
            response.setField("GLOBAL_STATUS", "1");
            response.setField("SUB_MESSAGE_TYPE", "NO_ACK");
            return response;
        }
        if (type.equals("Logout")) {
            // the stored transactions go to the acquirer; the session stays open
            response.setField("GLOBAL_STATUS", "1");
            count(response);
            storedCount = 0;
            storedTotal = 0;
            return response;
        }
        String requestToken = request.getField("TOKEN");
        boolean known = token != null && (token.equals(requestToken)
                || (requestToken == null && merchantCode.equals(request.getField("MERCHANT_CODE"))));
        if (!known) {
            return refuse(response, NOT_LOGGED_IN);
        }
        switch (type) {
            case "Report":
                String report = "RAPPORT " + request.getField("SUB_MESSAGE_TYPE") + "\n" + storedCount + " TRS\nTOTAL "
                        + storedTotal + "\n" + serialNumber;
                response.setField("GLOBAL_STATUS", "1");
                response.setField("SUB_MESSAGE_TYPE", String.valueOf(request.getField("SUB_MESSAGE_TYPE")));
                response.setField("HOLDER_TICKET", report);
                count(response);
                return response;
            case "ReprintLastTrs":
            case "LastTransaction":
                if (lastTransaction == null) {
                    return refuse(response, NOTHING_TO_PRINT);
                }
                NepMessage copy = new NepMessage();
                copy.buffer = lastTransaction.buffer;
                copy.setField("MESSAGE_TYPE", type);
                copy.setField("MESSAGE_ID", String.valueOf(request.getField("MESSAGE_ID")));
                return copy;
            default:
                return transaction(request, response, type, link, nsp);
        }
    }

    private static boolean type(NepMessage message, String type) {
        return type.equals(message.getField("MESSAGE_TYPE"));
    }

    private synchronized NepMessage login(NepMessage request, NepMessage response, Transport link, NspProtocol nsp) {
        String code = request.getField("MERCHANT_CODE");
        response.setField("TERMINAL_SN", serialNumber);
        if (code == null || code.isEmpty()) {
            return refuse(response, MERCHANT_CODE_MISSING);
        }
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        String label = "COMMERCE " + code;
        if (webServiceUrl != null) {
            // the acquirer's server, once in clear and once compressed
            NepMessage plain = relay(link, nsp, request, "DATA", "LOGIN " + code);
            NepMessage zipped = relay(link, nsp, request, "DATA_ZLA", new String(ZlibCodec.compress(bytes), StandardCharsets.ISO_8859_1));
            if (plain == null || zipped == null || !"1".equals(plain.getField("GLOBAL_STATUS"))
                    || !"1".equals(zipped.getField("GLOBAL_STATUS"))) {
                return refuse(response, SERVER_UNREACHABLE);
            }
            String reply = String.valueOf(plain.getField("DATA"));
            label = reply.isEmpty() ? label : reply;
        }
        if (fileUrl != null) {
            download(link, nsp, request);
        }
        merchantCode = code;
        token = "TK" + String.format("%04X", Crc16.compute(bytes, bytes.length)) + Crc16.toHex(bytes);
        response.setField("GLOBAL_STATUS", "1");
        response.setField("TOKEN", token);
        response.setField("MERCHANT_LABEL", label);
        count(response);
        response.setField("ACCESS_LEVEL", "1");
        add(response, "CURRENCY_CODE", "978");
        add(response, "CURRENCY_FRACTION", "2");
        add(response, "CURRENCY_ALPHA", "EUR");
        if ("1".equals(request.getField("CLI"))) {
            add(response, "CLI", "MERCHANT_CODE:" + code);
            add(response, "CLI", "TERMINAL_TYPE:" + request.getField("TERMINAL_TYPE"));
        }
        return response;
    }

    private NepMessage transaction(NepMessage request, NepMessage response, String type, Transport link, NspProtocol nsp) {
        long amount;
        try {
            amount = Long.parseLong(request.getField("AMOUNT"));
        } catch (RuntimeException e) {
            amount = 0;
        }
        String trsId = request.getField("MERCHANT_TRS_ID");
        if (trsId != null) {
            response.setField("MERCHANT_TRS_ID", trsId);
        }
        for (String echoed : new String[] {"REF_MERCHANT_TRS_ID", "RESERVATION_ID", "TRS_ADVICE_IDENTIFIER", "SERVICE_LABEL"}) {
            String value = request.getField(echoed);
            if (value != null) {
                response.setField(echoed, value);
            }
        }
        int fraction = parse(request.getField("CURRENCY_FRACTION"), 2);
        String amountText = BigDecimal.valueOf(amount, fraction).toPlainString() + " " + request.getField("CURRENCY_ALPHA");
        String ticket = "COMMERCE " + merchantCode + "\n" + type.toUpperCase() + "\n" + amountText + "\nTRS " + trsId + "\nTERMINAL " + serialNumber;
        count(response);
        if (amount <= 0) {
            response.setField("MERCHANT_TICKET", ticket + "\nMONTANT INVALIDE");
            return refuse(response, BAD_AMOUNT);
        }
        // waiting for the card: the app may abort meanwhile
        ask(link, nsp, request, prompt("PosDisplay", "PRESENTEZ CARTE", "MESSAGE_CODE", "14"));
        long end = System.currentTimeMillis() + presentCardMillis;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            NepMessage message = next(link, nsp, left);
            if (message == null || "PosAbort".equals(message.getField("MESSAGE_NAME"))) {
                response.setField("MERCHANT_TICKET", ticket + "\nABANDON");
                return refuse(response, ABORTED);
            }
        }
        String application = applications[0];
        if (type.equals("Debit") && amount >= pinLimit) {
            if (applications.length > 1) {
                NepMessage menu = prompt("PosMenu", "CHOIX APPLICATION");
                for (String name : applications) {
                    add(menu, "INPUT_TEXT", name);
                    add(menu, "AUTH_NEEDED", "0");
                }
                NepMessage chosen = ask(link, nsp, request, menu);
                if (chosen == null || !"1".equals(chosen.getField("GLOBAL_STATUS"))) {
                    response.setField("MERCHANT_TICKET", ticket + "\nABANDON");
                    return refuse(response, ABORTED);
                }
                application = chosen.getField("INPUT_TEXT");
            }
            NepMessage entry = ask(link, nsp, request, prompt("PosEntry", "SAISIE CODE", "MESSAGE_CODE", "1",
                    "AUTH_NEEDED", "0", "MIN_LENGTH", "4", "MAX_LENGTH", "4"));
            if (entry == null || !"1".equals(entry.getField("GLOBAL_STATUS"))) {
                response.setField("MERCHANT_TICKET", ticket + "\nABANDON");
                return refuse(response, ABORTED);
            }
            if (!pin.equals(entry.getField("INPUT_TEXT"))) {
                response.setField("MERCHANT_TICKET", ticket + "\nCODE FAUX");
                return refuse(response, WRONG_PIN);
            }
        }
        if (type.equals("Reversal")) {
            // the merchant confirms, after authenticating
            NepMessage question = prompt("PosQuestion", "CONFIRMER ANNULATION ?");
            add(question, "INPUT_TEXT", "OUI");
            add(question, "AUTH_NEEDED", "1");
            add(question, "INPUT_TEXT", "NON");
            add(question, "AUTH_NEEDED", "1");
            NepMessage answer = ask(link, nsp, request, question);
            if (answer == null || !"OUI".equals(answer.getField("INPUT_TEXT"))) {
                response.setField("MERCHANT_TICKET", ticket + "\nABANDON");
                return refuse(response, ABORTED);
            }
        }
        ticket += "\n" + application;
        response.setField("MOPID", application);
        storedCount++;
        storedTotal += type.equals("Refund") || type.equals("Reversal") ? -amount : amount;
        String authorization = String.format("%06d", (storedCount * 7919 + amount) % 1000000);
        response.setField("GLOBAL_STATUS", "1");
        response.setField("POS_FINAL_AMOUNT", Long.toString(amount));
        response.setField("AUTHORIZATION_NUMBER", authorization);
        response.setField("AUTH_RESPONSE_CODE", "00");
        response.setField("MASKED_ACCOUNT_IDENTIFIER", "497010XXXXXX" + String.format("%04d", storedCount));
        response.setField("ENTRY_MODE", "5");
        count(response);
        response.setField("HOLDER_TICKET", ticket + "\nAUTO " + authorization + "\nTICKET CLIENT");
        boolean sign = amount >= signatureLimit;
        response.setField("SIGNATURE_REQUIRED", sign ? "1" : "0");
        response.setField("MERCHANT_TICKET", ticket + "\nAUTO " + authorization + "\nTICKET COMMERCANT" + (sign ? "\nSIGNATURE:" : ""));
        if (sign) {
            add(response, "EXTENDED_RESULT", Integer.toString(SIGNATURE));
        }
        lastTransaction = response;
        ask(link, nsp, request, prompt("PosDisplay", sign ? "PAIEMENT ACCEPTE\n\nSIGNATURE" : "PAIEMENT ACCEPTE", "NO_ACK", "1"));
        return response;
    }

    /** A request to the app for the web, about the POS request being served. */
    private NepMessage toApp(String name, String type, NepMessage request) {
        NepMessage message = new NepMessage();
        message.setField("MESSAGE_NAME", name);
        message.setField("MESSAGE_TYPE", type);
        message.setField("MESSAGE_ID", String.valueOf(request.getField("MESSAGE_ID")));
        message.setField("TIMEOUT", Long.toString(relayMillis));
        return message;
    }

    /** Asks the app to call the server with DATA or DATA_ZLA; its SrvResponse, or null. */
    private NepMessage relay(Transport link, NspProtocol nsp, NepMessage request, String field, String data) {
        NepMessage call = toApp("SrvRequest", "CallWS", request);
        call.setField("WEB_SERVICE_URL", webServiceUrl);
        call.setField(field, data);
        if (send(nsp, call) <= 0) {
            return null;
        }
        NepMessage answer = next(link, nsp, relayMillis + 5000);
        if (answer != null && "1".equals(answer.getField("GLOBAL_STATUS")) && answer.getField("DATA_ZLA") != null) {
            // the reply comes compressed too
            answer.setField("DATA", new String(ZlibCodec.decompress(answer.getField("DATA_ZLA").getBytes(StandardCharsets.ISO_8859_1)),
                    StandardCharsets.ISO_8859_1));
        }
        return answer != null && "SrvResponse".equals(answer.getField("MESSAGE_NAME")) ? answer : null;
    }

    /**
     * Asks the app to download fileUrl: the file comes as one raw frame (model byte 0xFF, which
     * NspProtocol does not read), checked by its CRC-16 trailer, then the WebResponse.
     */
    private void download(Transport link, NspProtocol nsp, NepMessage request) {
        NepMessage get = toApp("WebRequest", "HttpGet", request);
        get.setField("URL", fileUrl);
        fileCheck = "NO ANSWER";
        if (send(nsp, get) <= 0) {
            return;
        }
        byte[] header = new byte[8];
        if (!read(link, header, relayMillis + 5000)) {
            return;
        }
        int length = (header[2] & 0xFF) << 24 | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        byte[] block = new byte[length + 5]; // block number, data, ETX, CRC
        if (length > 2048 || !read(link, block, 5000)) {
            return;
        }
        link.send(new byte[] {0x06}, 1);
        byte[] data = Arrays.copyOfRange(block, 2, 2 + length);
        if ((header[1] & 0xFF) != 0xFF) {
            fileCheck = "WebResponse " + message(data).getField("GLOBAL_STATUS");
            return;
        }
        int crc = Crc16.compute(data, length - 2);
        fileCheck = length >= 2 && crc == ((data[length - 2] & 0xFF) << 8 | (data[length - 1] & 0xFF)) ? "OK " + length : "BAD CRC";
        NepMessage done = next(link, nsp, 5000);
        fileCheck += " WebResponse " + (done == null ? null : done.getField("GLOBAL_STATUS"));
    }

    private static boolean read(Transport link, byte[] into, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (int n = 0; n < into.length; ) {
            int read = link.receive(into, n, into.length - n, 100, false);
            if (read < 0 || System.currentTimeMillis() > end) {
                return false;
            }
            n += read;
        }
        return true;
    }

    private static NepMessage message(byte[] frame) {
        NepMessage message = new NepMessage();
        message.buffer = new String(frame, StandardCharsets.ISO_8859_1);
        return message;
    }

    /** A prompt of the given type and text, with more fields as name, value pairs. */
    private NepMessage prompt(String type, String text, String... fields) {
        NepMessage prompt = new NepMessage();
        prompt.setField("MESSAGE_NAME", "EftRequest");
        prompt.setField("MESSAGE_TYPE", type);
        prompt.setField("TEXT", text);
        prompt.setField("TIMEOUT", Long.toString(promptMillis));
        for (int i = 0; i < fields.length; i += 2) {
            prompt.setField(fields[i], fields[i + 1]);
        }
        return prompt;
    }

    /**
     * Sends a prompt for the request and waits for the app's EftResponse to it; null when none
     * came in time, the app aborted or the link closed. A prompt with NO_ACK gets no answer.
     */
    private NepMessage ask(Transport link, NspProtocol nsp, NepMessage request, NepMessage prompt) {
        prompt.setField("MESSAGE_ID", String.valueOf(request.getField("MESSAGE_ID")));
        if (send(nsp, prompt) <= 0 || "1".equals(prompt.getField("NO_ACK"))) {
            return null;
        }
        long end = System.currentTimeMillis() + promptMillis + 5000;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            NepMessage message = next(link, nsp, left);
            if (message == null || "PosAbort".equals(message.getField("MESSAGE_NAME"))) {
                return null;
            }
            if ("EftResponse".equals(message.getField("MESSAGE_NAME"))
                    && prompt.getField("MESSAGE_TYPE").equals(message.getField("MESSAGE_TYPE"))) {
                return message;
            }
        }
        return null;
    }

    /** The stored transactions not yet sent, given only when there are some. */
    private void count(NepMessage response) {
        if (storedCount > 0) {
            response.setField("OFFLINE_TRS_COUNT", Integer.toString(storedCount));
        }
    }

    private static int parse(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}

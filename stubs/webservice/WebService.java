/*
 * Stand-in for the web service (a server, not the app's code): a small HTTP server on 127.0.0.1.
 * It reads the app's XML requestMessage with the app's own message classes and the raw bodies the
 * app relays for the terminal, answers from them, and records what it received.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simpleframework.xml.core.Persister;

import app.message.MessageHeader;
import app.message.RequestMessage;
import app.message.ResponseMessage;
import app.payment.Crc16;

public final class WebService {

    /** What it received: "XML <service> <sourceId> <body>", "RELAY <path> <body>" or "GET <path>". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** How long /relay/slow takes to answer. */
    public volatile long slowMillis = 5000;

    private final HttpServer server;

    /** Serves on 127.0.0.1:port (0 for any free port). */
    public WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws", this::xml);
        server.createContext("/relay", this::relay);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The content of a file: its name repeated, then the CRC-16 of what precedes, big-endian. */
    public static byte[] fileContent(String name) {
        byte[] text = ("FICHIER " + name + "\n").repeat(8).getBytes(StandardCharsets.ISO_8859_1);
        byte[] content = java.util.Arrays.copyOf(text, text.length + 2);
        int crc = Crc16.compute(text, text.length);
        content[text.length] = (byte) (crc >> 8);
        content[text.length + 1] = (byte) crc;
        return content;
    }

    private void xml(HttpExchange exchange) throws IOException {
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            Persister persister = new Persister();
            MessageHeader header = persister.read(RequestMessage.class, body, false).messageHeader;
            received.add("XML " + header.creationDate + " " + header.sourceId + " " + body);
            ResponseMessage response = new ResponseMessage();
            response.messageHeader = new MessageHeader();
            response.messageHeader.version = header.version;
            response.messageHeader.creationDate = header.creationDate;
            response.messageHeader.sourceId = header.sourceId;
            response.messageHeader.targetId = header.targetId;
            response.messageHeader.identifier = "Accepted";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            persister.write(response, out);
            answer(exchange, 200, out.toByteArray());
        } catch (Exception e) {
            received.add("XML refused " + body);
            answer(exchange, 400, new byte[0]);
        }
    }

    private void relay(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        received.add("RELAY " + path + " " + body);
        switch (path) {
            case "/relay/empty":
                answer(exchange, 200, new byte[0]);
                break;
            case "/relay/error":
                answer(exchange, 500, "ERREUR".getBytes(StandardCharsets.ISO_8859_1));
                break;
            case "/relay/slow":
                Crc16.sleep(slowMillis);
                // fall through: a late answer
            default:
                answer(exchange, 200, ("ACCEPTE " + received.size() + " " + body).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received.add("GET " + path);
        answer(exchange, 200, fileContent(path.substring("/files/".length())));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        try {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            // the app stopped waiting
        }
        exchange.close();
    }
}

package app.payment;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.xml.core.Persister;

import app.message.RequestMessage;
import app.message.ResponseMessage;

/**
 * HTTP client of the web service: XML messages through callWebMethod, raw relayed bodies
 * through sendRequest. HTTPS goes through a pinned TlsSocketFactory.
 */
public final class WebServiceClient {

    private final String[] urls;
    private final int outputMode; // a Mode value; FIRST: the first URL that answers
    private final Context context;
    private final boolean verifyHostname;

    /** Values of the requests built for this client. */
    public RequestParams requestParams;

    public WebServiceClient(String[] urls, int outputMode, Context context, boolean verifyHostname) {
        this.urls = urls;
        this.outputMode = outputMode;
        this.context = context;
        this.verifyHostname = verifyHostname;
    }

    /**
     * Posts the request as XML to each URL in turn until one answers.
     *
     * @return the parsed answer, or null when no URL answers or the answer does not parse
     */
    public ResponseMessage callWebMethod(RequestMessage request) {
        final Persister persister = new Persister();
        final byte[] body;
        try {
            final StringWriter writer = new StringWriter();
            persister.write(request, writer);
            body = writer.toString().getBytes("UTF-8");
        } catch (Exception e) {
            NepLogger.instance.severe("callWebMethod() Failed to write the request: " + e);
            return null;
        }
        for (String url : this.urls) {
            final byte[] reply;
            try {
                reply = post(url, body, "text/xml; charset=UTF-8", TransactionTypeNames.timeoutMillis);
            } catch (Exception e) {
                NepLogger.instance.severe("callWebMethod() No answer from " + url + ": " + e);
                continue;
            }
            try {
                return persister.read(ResponseMessage.class, new ByteArrayInputStream(reply), false);
            } catch (Exception e) {
                NepLogger.instance.severe("callWebMethod() Failed to read the answer: " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * Posts data as it is to the first URL. With zla, data is zlib-compressed: it is sent
     * decompressed and a non-empty reply is compressed back.
     *
     * @throws IOException on an HTTP error, a timeout or corrupt data
     */
    public byte[] sendRequest(byte[] data, boolean zla, int timeoutMs) throws IOException {
        final byte[] body = zla ? ZlibCodec.decompress(data) : data;
        if (body == null) {
            throw new IOException("Corrupt compressed data");
        }
        byte[] reply = post(this.urls[0], body, "application/octet-stream", timeoutMs);
        if (zla && reply.length > 0) {
            reply = ZlibCodec.compress(reply);
        }
        return reply;
    }

    private byte[] post(String address, byte[] body, String contentType, int timeoutMs) throws IOException {
        final URL url = new URL(address);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                try {
                    httpsConnection.setSSLSocketFactory(new TlsSocketFactory(true, url.getHost().toLowerCase(Locale.ROOT)));
                } catch (Exception e) {
                    throw new IOException("TLS setup failed", e);
                }
                if (!this.verifyHostname) {
                    httpsConnection.setHostnameVerifier(new AcceptAllHostnameVerifier());
                }
            }
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(body.length);
            final OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body);
            } finally {
                outputStream.close();
            }
            final int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + responseCode);
            }
            final InputStream inputStream = connection.getInputStream();
            try {
                final ByteArrayOutputStream reply = new ByteArrayOutputStream();
                final byte[] buff = new byte[4096];
                int len;
                while ((len = inputStream.read(buff)) != -1) {
                    reply.write(buff, 0, len);
                }
                return reply.toByteArray();
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

/*
 * Unit tests for app.payment helpers. They cover TLV encoding and parsing, the status bit set and
 * one-based 64-bit flags. They also cover zlib round trips, NepLogger's delegate and capture, and
 * the pinned TLS factory with its trust manager and hostname verifier. Each test builds its own
 * inputs; the logger test changes the shared NepLogger.instance and restores it in finally.
 */
package app.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** The public helpers of app.payment that the payment flows do not all reach. */
public class HelpersTest {

    /** Self-signed EC certificate for CN=pos.example, made with openssl for this test. */
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBgzCCASmgAwIBAgIUHr1dS2uJu/IEUmBl39QoClPVXoIwCgYIKoZIzj0EAwIw\n"
            + "FjEUMBIGA1UEAwwLcG9zLmV4YW1wbGUwIBcNMjYxMjE3MDAyMzMyWhgPMjEyNjEx\n"
            + "MjMwMDIzMzJaMBYxFDASBgNVBAMMC3Bvcy5leGFtcGxlMFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAEBlxzkvKzDXYGz91WEpFNMalH3xKUbPreQJffijc2v/JYm6I9\n"
            + "fUIgv13kZAN+97q+izAKdzXOY++QFitC0bRz4KNTMFEwHQYDVR0OBBYEFIVP1cMB\n"
            + "ZGD9Vq375/oCUrgppVnaMB8GA1UdIwQYMBaAFIVP1cMBZGD9Vq375/oCUrgppVna\n"
            + "MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgc5/MEcaeNZUQswny\n"
            + "+vcVCEmWRxNYuXA8F8OwgLf5cawCIQDD2ZpR/p6m73LDskGdax61QjjZ7CSwIHd/\n"
            + "2Zlmx7JO+g==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void tlvTagsAreEncodedAndReadBack() {
        TlvEncoder inner = new TlvEncoder();
        // Each append returns 1 when the tag was added and -1 when it was refused, and a refused
        // tag writes nothing.
        assertEquals(1, inner.appendBooleanTag(0xDF8101, true));
        TlvEncoder tlv = new TlvEncoder();
        // 123 is written as the two bytes 01 23, its decimal digits packed two per byte, after the
        // length byte 02.
        assertEquals(1, tlv.appendLongTag(0x9F02, 123));
        assertEquals(1, tlv.appendBooleanTag(0x5F2A, false));
        // A null value is refused, and so is tag 0x5 on the next line; neither leaves any bytes in
        // the final string.
        assertEquals(-1, tlv.appendBooleanTag(0x5F2A, null));
        assertEquals(-1, tlv.appendLongTag(0x5, 1));
        // The nested encoder's five bytes DF 81 01 01 01 become the value of E1, so the output is
        // E1 05 followed by those bytes.
        assertEquals(1, tlv.appendNestedTag(0xE1, inner));
        // 200 is above 127, so the length takes the long form 81 C8, one length byte following
        // with 0xC8 = 200, before the 200 bytes of 'A'.
        assertEquals(1, tlv.appendStringTag(0x5F20, "A".repeat(200)));
        assertEquals("9F02020123" + "5F2A0100" + "E105DF81010101" + "5F2081C8" + "41".repeat(200), tlv.toString());

        List<TlvElement> elements = new ArrayList<>();
        tlv.forEach(elements::add);
        List<String> read = new ArrayList<>();
        for (TlvElement element : elements) {
            // Tags print in lower case through Integer.toHexString, while Crc16.toHex gives
            // upper-case values, as the expected strings show.
            read.add(Integer.toHexString(element.tag) + "=" + Crc16.toHex(element.value));
        }
        assertEquals(Arrays.asList("9f02=0123", "5f2a=00", "e1=DF81010101", "5f20=" + "41".repeat(200)), read);
        TlvEncoder nested = new TlvEncoder();
        // The E1 element comes back as raw bytes, so its content is parsed by loading them into a
        // fresh encoder's buffer and iterating.
        nested.buffer.append(elements.get(2).value);
        TlvElement flag = nested.iterator().next();
        assertEquals(0xDF8101, flag.tag);
        assertArrayEquals(new byte[] {1}, flag.value);
    }

    @Test
    public void flagSetListsTheStatusesWhoseBitsAreSet() throws Exception {
        FlagSet flags = new FlagSet();
        // bits is private, so it is reached by reflection to set bytes directly rather than
        // through statuses.
        Field field = FlagSet.class.getDeclaredField("bits");
        field.setAccessible(true);
        byte[] bits = (byte[]) field.get(flags);
        bits[0] = 0x55; // category 1, codes 7, 5, 3, 1
        bits[6] = (byte) 0xAA; // category 7, codes 8, 6, 4, 2
        List<TransactionStatus> seen = new ArrayList<>();
        // Statuses come out byte by byte: the four from byte 0 before the four from byte 6.
        flags.forEach(seen::add);
        assertEquals(Arrays.asList(TransactionStatus.TRANSACTION_NOT_ALLOWED, TransactionStatus.WRONG_ENTRY_MODE,
                TransactionStatus.CARD_EXPIRED, TransactionStatus.LUHN_KEY_INVALID, TransactionStatus.TEST_CARD,
                TransactionStatus.ALREADY_VOIDED, TransactionStatus.PARAMETERIZATION_NEEDED,
                TransactionStatus.AUTHENTICATION_FAILED), seen);
        // The hex form has 40 digits, so the set holds 20 bytes, and the untouched bytes print as
        // 00.
        assertEquals("55" + "00".repeat(5) + "AA" + "00".repeat(13), flags.toString());
    }

    @Test
    public void bitFlagsSetsOneBasedBitsUpTo63() {
        // Flag n sets bit n - 1. Flags 1 and 3 give 1 | 4 = 5, flag 33 sets bit 32 and flag 63
        // sets bit 62, so the sign bit is never used.
        assertEquals(5L | 1L << 32 | 1L << 62, new BitFlags().setFlag(1).setFlag(3).setFlag(33).setFlag(63).bits);
        // Valid flags are 1 to 63; 0 and 64 throw IndexOutOfBoundsException.
        assertThrows(IndexOutOfBoundsException.class, () -> new BitFlags().setFlag(0));
        assertThrows(IndexOutOfBoundsException.class, () -> new BitFlags().setFlag(64));
    }

    @Test
    public void zlibRoundTripsAndTruncatedInputGivesAPrefix() {
        byte[] data = new byte[3000];
        // A fixed seed keeps the data, its compressed form and the truncated result the same on
        // every run.
        new Random(1).nextBytes(data);
        byte[] compressed = ZlibCodec.compress(data);
        assertArrayEquals(data, ZlibCodec.decompress(compressed));
        // Half of the compressed stream decompresses to a non-empty proper prefix of the data
        // rather than failing, whereas four bytes that are not a zlib stream give null.
        byte[] partial = ZlibCodec.decompress(Arrays.copyOf(compressed, compressed.length / 2));
        assertTrue(partial.length > 0 && partial.length < data.length);
        assertArrayEquals(Arrays.copyOf(data, partial.length), partial);
        assertNull(ZlibCodec.decompress(new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void loggerPassesItsLevelsToTheDelegateAndCapturesText() throws Exception {
        List<String> seen = new ArrayList<>();
        Logger delegate = new Logger(null, null) {
            @Override
            public void log(LogRecord record) {
                seen.add(record.getLevel() + " " + record.getMessage());
            }
        };
        // With the delegate at WARNING, info and fine stay out of seen while severe and warning
        // reach it.
        delegate.setLevel(Level.WARNING);
        NepLogger log = NepLogger.instance;
        // Each captured entry is CR LF, then a bracketed yyyy/MM/dd HH:mm:ss.SSS time stamp, then
        // the message.
        String stamp = "\r\n\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]";
        try {
            NepLogger.setDelegate(delegate);
            log.info("dropped");
            log.severe("kept");
            NepLogger.startCapture();
            log.fine("one");
            log.warning("two");
            // fine is captured even though the delegate's level drops it, so capture does not
            // follow the delegate's level.
            assertEquals(Arrays.asList("SEVERE kept", "WARNING two"), seen);
            assertTrue(NepLogger.getCaptureText().matches(stamp + "one" + stamp + "two"));
            log.finest("three");
            NepLogger.clearCaptureText();
            NepLogger.stopCapture();
            log.info("off");
            // Only three remains: one and two are gone, and the info logged after stopCapture was
            // not added.
            assertTrue(NepLogger.getCaptureText().matches(stamp + "three"));
            NepLogger.setDelegate(null);
            log.severe("off");
            assertEquals(2, seen.size());
        } finally {
            // NepLogger.instance and its delegate are shared, so capture and delegate are reset
            // even when an assertion fails.
            NepLogger.stopCapture();
            NepLogger.setDelegate(null);
        }
    }

    @Test
    public void pinnedFactoryLimitsProtocolsAndRefusesAnUnpinnedChainOrAnotherHostsCertificate() throws Exception {
        // Built for host pos.example, the same name as the certificate's subject.
        TlsSocketFactory factory = new TlsSocketFactory(true, "pos.example");
        try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
            List<String> enabled = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
            enabled.remove("TLSv1.1"); // which Conscrypt, installed by Robolectric, leaves out
            // Once TLSv1.1 is dropped, TLSv1.2 is the only protocol enabled on a new socket.
            assertEquals(List.of("TLSv1.2"), enabled);
        }
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(StandardCharsets.US_ASCII)));
        PinnedTrustManager trust = new PinnedTrustManager(factory);
        // one certificate is too few; with two, the leaf names the server, so only the pin on chain[1]
        // gives the library's refusal rather than the platform's
        for (X509Certificate[] chain : new X509Certificate[][] {{certificate}, {certificate, certificate}}) {
            CertificateException refused = assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain, "ECDHE_ECDSA"));
            assertEquals("Examplepay security", refused.getMessage());
        }
        // The proxied session answers getPeerCertificates with the pos.example certificate and
        // returns null for every other method.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, arguments) -> "getPeerCertificates".equals(method.getName()) ? new Certificate[] {certificate} : null);
        // verify returns false for other.example when the only peer certificate is issued for
        // pos.example.
        assertFalse(new AcceptAllHostnameVerifier().verify("other.example", session));
    }
}

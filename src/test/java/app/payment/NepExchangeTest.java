/*
 * Checks the NEP message layer and its NSP framing end to end. One test runs a peer thread on a
 * local TCP socket that reads the library's request, answers with a PosStatus and then a
 * PosResponse echoing the request's type and id, and then checks what each side saw. Another
 * checks field storage in NepMessage alone. The last corrupts one byte of a framed message and
 * checks that the receiver refuses it. Messages travel as ISO-8859-1 text, so each byte maps to
 * one char and back unchanged.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import terminal.StreamTransport;

/** The core of every payment job: NEP messages framed by NSP over a link. */
public class NepExchangeTest {

    /**
     * ISO-8859-1 maps every char below 256 to one byte, so a buffer built by parse turns back into
     * the same bytes.
     */
    private static byte[] bytes(NepMessage message) throws Exception {
        return message.buffer.getBytes("ISO-8859-1");
    }

    private static NepMessage parse(byte[] frame) throws Exception {
        NepMessage message = new NepMessage();
        message.buffer = new String(frame, "ISO-8859-1");
        return message;
    }

    @Test
    public void requestGoesOverTcpAndTheAnswerIsReadBack() throws Exception {
        AtomicReference<NepMessage> seen = new AtomicReference<>();
        // Port 0 lets the system pick a free port, and the library is pointed at it through
        // getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    NspProtocol link = new NspProtocol(new StreamTransport(socket.getInputStream(), socket.getOutputStream()));
                    byte[] frame = null;
                    // receive is polled until it yields a frame, so the peer waits for the
                    // library's request however long connecting takes.
                    while (frame == null) {
                        frame = link.receive(5000);
                    }
                    NepMessage request = parse(frame);
                    seen.set(request);
                    NepMessage status = new NepMessage();
                    status.setField("MESSAGE_NAME", "PosStatus");
                    status.setField("GLOBAL_STATUS", "1");
                    link.send(bytes(status), (byte) 4);
                    NepMessage response = new NepMessage();
                    response.setField("MESSAGE_NAME", "PosResponse");
                    response.setField("MESSAGE_TYPE", request.getField("MESSAGE_TYPE"));
                    response.setField("MESSAGE_ID", request.getField("MESSAGE_ID"));
                    response.setField("TICKET", "LINE 1\nLINE 2");
                    // Appended raw so that the field repeats: in the name=length:value form, 2:12
                    // is the two-character value 12, and the second line adds 34 at index 1.
                    response.buffer += "EXTENDED_RESULT=2:12\nEXTENDED_RESULT=2:34\n";
                    link.send(bytes(response), (byte) 4);
                    link.receive(5000); // the app's PosStatus
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            peer.start();

            NepLibrary library = new NepLibrary();
            assertEquals(1, library.initLibrary("127.0.0.1:" + server.getLocalPort()));
            long request = library.createMessage();
            library.setField(request, "MESSAGE_NAME", "PosRequest");
            library.setField(request, "MESSAGE_TYPE", "Login");
            library.setField(request, "MESSAGE_ID", "7");
            assertTrue(library.sendMessage(request) > 0);

            long answer = library.createMessage();
            // The peer sent a PosStatus before the PosResponse, yet the message read into the
            // handle's NepMessage is the response.
            assertEquals(1, library.proxy.receive(library.messages.get(answer), 5000));
            assertEquals("PosResponse", library.getField(answer, "MESSAGE_NAME"));
            assertEquals("7", library.getField(answer, "MESSAGE_ID"));
            assertEquals("LINE 1\nLINE 2", library.getField(answer, "TICKET"));
            assertEquals("12", library.getRepeatableField(answer, "EXTENDED_RESULT", 0));
            assertEquals("34", library.getRepeatableField(answer, "EXTENDED_RESULT", 1));
            // Only two EXTENDED_RESULT lines exist, so index 2 yields null.
            assertNull(library.getRepeatableField(answer, "EXTENDED_RESULT", 2));
            assertEquals("Login", seen.get().getField("MESSAGE_TYPE"));
            // The test never set PROXY_V, so the library added it to the request on the way out.
            assertEquals("1", seen.get().getField("PROXY_V"));
            // The join is bounded because the peer still reads the app's own PosStatus before it
            // ends.
            peer.join(5000);
            library.closeLibrary();
        }
    }

    @Test
    public void fieldsAreReplacedAndKeepAnyText() {
        NepMessage message = new NepMessage();
        assertEquals(1, message.setField("TEXT", "A=1:\nB"));
        assertEquals(1, message.setField("AMOUNT", "100"));
        assertEquals(1, message.setField("TEXT", "second"));
        // A null value is refused with -1 and leaves the earlier AMOUNT of 100 in place.
        assertEquals(-1, message.setField("AMOUNT", null));
        assertEquals("second", message.getField("TEXT"));
        // Setting TEXT twice replaced the value rather than adding a second occurrence.
        assertNull(message.getFieldAt("TEXT", 1));
        assertEquals("100", message.getField("AMOUNT"));
        assertNull(message.getField("MISSING"));
    }

    @Test
    public void aCorruptedFrameIsRefused() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        PipedOutputStream toSender = new PipedOutputStream();
        PipedInputStream senderIn = new PipedInputStream(toSender);
        // The ACK is queued before send starts, since send waits to read it from the piped input.
        toSender.write(0x06); // the receiver's ACK, so that send completes
        new NspProtocol(new StreamTransport(senderIn, wire)).send("MESSAGE_NAME=9:PosStatus\n".getBytes("ISO-8859-1"), (byte) 4);
        byte[] frame = wire.toByteArray();
        // Flips the low bit of one byte inside the frame, so its content no longer matches what
        // was framed.
        frame[12] ^= 0x01;

        PipedOutputStream toReceiver = new PipedOutputStream();
        PipedInputStream receiverIn = new PipedInputStream(toReceiver, 4096);
        // The same bad frame is queued three times, so repeated reads within the second find only
        // corrupted copies.
        for (int i = 0; i < 3; i++) {
            toReceiver.write(frame);
        }
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        assertNull(new NspProtocol(new StreamTransport(receiverIn, answers)).receive(1000));
        // The first byte written back is 0x15, not the 0x06 acknowledgement the sender waits for.
        assertEquals(0x15, answers.toByteArray()[0]);
    }
}

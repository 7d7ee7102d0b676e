package sylavex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.payment.MessageProxy;
import app.payment.NepMessage;
import app.payment.NspProtocol;
import model.ConnectionKind;
import model.CurrencyInfo;
import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;
import model.TransactionKind;
import model.TransactionRequest;
import model.TransactionResult;
import terminal.PaymentTerminal;
import terminal.StreamTransport;
import ui.DisplayMessage;
import ui.MessageType;

/** AllPosClient as a library caller uses it, against the terminal stand-in on 127.0.0.1:8888. */
@RunWith(RobolectricTestRunner.class)
public class AllPosClientTest {

    private static final CurrencyInfo EUR = new CurrencyInfo("EUR", 2, 978);

    private final Recorder recorder = new Recorder();
    /**
     * A new client, recorder and terminal are built for each test, since JUnit creates one
     * instance per test method.
     */
    private final AllPosClient client = new AllPosClient(recorder, null, RuntimeEnvironment.getApplication(), false);
    private final PaymentTerminal terminal = new PaymentTerminal();
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        client.logoff();
        client.interrupt();
        if (server != null) {
            server.close();
        }
    }

    private ServerResponse login() throws Exception {
        // Keeps the listening socket in server so tearDown can close it.
        server = terminal.listen(8888);
        // Cards are presented at once unless a test changes this after login.
        terminal.presentCardMillis = 0;
        terminal.pinLimit = Long.MAX_VALUE;
        SecureRequest request = new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE, null);
        // The client reaches the terminal at this address, where the terminal listens on 8888.
        request.setIpAddress("127.0.0.1");
        client.login(request);
        return recorder.next();
    }

    private TransactionResult pay(TransactionKind kind, long amount) throws Exception {
        // The reference is "T" plus the kind's ordinal; for example, DEBIT gives T1.
        client.startTransaction(new TransactionRequest(kind, amount, EUR, false, "T" + kind.ordinal()));
        return recorder.next();
    }

    @Test
    public void loginOverTcpReadsTheTerminalsAnswer() throws Exception {
        ServerResponse response = login();
        assertEquals("Success", response.getResult());
        assertTrue(response.token.startsWith("TK"));
        assertEquals("31000001", response.terminalSerialNumber);
        assertEquals("[EUR/978/2]", response.currencies.toString());
        assertEquals("M1", response.cli.get("MERCHANT_CODE"));
        assertEquals(0, response.offlineTransactionCount); // absent on success: none stored
    }

    @Test
    public void everyTransactionKindFillsItsRequest() throws Exception {
        login();
        StringBuilder sent = new StringBuilder();
        // Each kind runs to its result before the next starts. The last PosRequest received is the
        // one that kind sent.
        for (TransactionKind kind : TransactionKind.values()) {
            TransactionRequest request = new TransactionRequest(kind, 100, EUR, false, "T" + kind.ordinal());
            // The Daily report type only shows up in the REPORT kind's request, as
            // SUB_MESSAGE_TYPE.
            request.setReportType("Daily");
            client.startTransaction(request);
            recorder.next();
            NepMessage last = null;
            for (NepMessage message : terminal.received) {
                if ("PosRequest".equals(message.getField("MESSAGE_NAME"))) {
                    last = message;
                }
            }
            sent.append(kind).append('=').append(last.getField("MESSAGE_TYPE")).append('/')
                    .append(last.getField("SUB_MESSAGE_TYPE")).append('/').append(last.getField("SERVICE_LABEL"))
                    .append('/').append(last.getField("RESERVATION_ID")).append(' ');
        }
        // RESERVATION_ID carries the request's reference only for CAPTURE_MANUAL, CAPTURE and
        // CLOSURE. For example, T17 comes from CAPTURE_MANUAL's ordinal 17.
        assertEquals("CREDIT=Refund/null/null/null DEBIT=Debit/null/null/null DEBIT3xCB=Debit/null/NxCB/null "
                + "DUPLICATE=ReprintLastTrs/null/null/null HARDWARE_REPORT=Report/HardwareReport/null/null "
                + "SUMMARY_REPORT=Report/SummaryReport/null/null RECONCILIATION_REPORT=Report/ReconciliationReport/null/null "
                + "VOID=Reversal/null/null/null VOID3xCB=Reversal/null/NxCB/null LAST_TRANSACTION=LastTransaction/null/null/null "
                + "REPORT=Report/Daily/null/null VAD_DEBIT=Debit/VAD/null/null DEBIT_VAD=Debit/VAD/null/null "
                + "VAD_VOID=Reversal/VAD/null/null VOID_VAD=Reversal/VAD/null/null VAD_CREDIT=Refund/VAD/null/null "
                + "CREDIT_VAD=Refund/VAD/null/null CAPTURE_MANUAL=InitialReservation/VAD/null/T17 "
                + "CAPTURE=InitialReservation/null/null/T18 ONE_TIME_RESERVATION=OneTimeReservation/null/null/null "
                + "ADVICE_DEBIT=Advice_Debit/null/null/null CLOSURE=ClosingPayment/null/null/T21 ", sent.toString());
    }

    @Test
    public void aSendThatFailsGives105() throws Exception {
        // No login comes first, so the request is sent with no terminal connected.
        TransactionResult result = pay(TransactionKind.DEBIT, 100);
        assertEquals("Error", result.getResult());
        assertEquals(Arrays.asList(105), result.getExtendedResults());
    }

    @Test
    public void anUnacknowledgedRequestGives106() throws Exception {
        login();
        // Set after login so the login itself still succeeds.
        terminal.busy = true;
        assertEquals(Arrays.asList(106), pay(TransactionKind.DEBIT, 100).getExtendedResults());
    }

    @Test
    public void theWatchdogDeliversThePending104() throws Exception {
        login();
        // The card is held back for 60 s so the transaction stays pending.
        terminal.presentCardMillis = 60000;
        client.startTransaction(new TransactionRequest(TransactionKind.DEBIT, 100, EUR, false, "T1"));
        // Gives the request time to reach the terminal before the activity time is moved back.
        Thread.sleep(500);
        // Puts the last activity 96 s in the past, and the result then comes from the watchdog
        // rather than the terminal.
        MessageProxy.lastActivityTime = System.currentTimeMillis() - 96000;
        TransactionResult result = recorder.next();
        assertEquals(Arrays.asList(104), result.getExtendedResults());
    }

    @Test
    public void noAbortIsSentToATerminalWhoseSerialStartsWith22() throws Exception {
        // Set before login, since the login answer carries the serial number.
        terminal.serialNumber = "22000001";
        login();
        // A one-second card delay keeps the transaction pending when abort is called 200 ms after
        // it starts.
        terminal.presentCardMillis = 1000;
        client.startTransaction(new TransactionRequest(TransactionKind.DEBIT, 100, EUR, false, "T1"));
        Thread.sleep(200);
        client.abort();
        // The payment still ends in Success, and the loop checks that no PosAbort was sent.
        assertEquals("Success", recorder.<TransactionResult>next().getResult());
        for (NepMessage message : terminal.received) {
            assertFalse("PosAbort".equals(message.getField("MESSAGE_NAME")));
        }
    }

    @Test
    public void refusalsSignaturesAndCountsReachTheResult() throws Exception {
        login();
        // An amount of zero is refused with BAD_AMOUNT, and a refused payment is not counted in
        // localTransactionsCount.
        TransactionResult refused = pay(TransactionKind.DEBIT, 0);
        assertEquals("Refused", refused.getResult());
        assertEquals(Arrays.asList(PaymentTerminal.BAD_AMOUNT), refused.getExtendedResults());
        assertTrue(refused.customerTicket.endsWith("MONTANT INVALIDE")); // no holder ticket: the merchant's
        assertEquals(0, refused.localTransactionsCount);
        assertNull(refused.merchantTicket);

        // 25000 asks for a signature, whose line ends the merchant ticket. This payment is the
        // only one counted.
        TransactionResult signed = pay(TransactionKind.DEBIT, 25000);
        assertTrue(signed.signatureRequested);
        assertTrue(signed.merchantTicket.endsWith("SIGNATURE:"));
        assertEquals(25000, signed.finalAmount);
        assertEquals(1, signed.localTransactionsCount);

        // The first fetch reports the one stored transaction and the second reports none.
        client.fetchLocalTransactionList();
        assertEquals(1, (int) recorder.<Integer>next());
        client.fetchLocalTransactionList();
        assertEquals(0, (int) recorder.<Integer>next()); // absent after the reset: 0 on success
    }

    @Test
    public void textsAreShownOnTheTerminalThenWithoutAcknowledgement() throws Exception {
        login();
        client.display(new DisplayMessage(MessageType.MESSAGE, "BONJOUR", 5000L, false, null, ConnectionKind.UNKNOWN));
        Thread.sleep(1000); // the terminal's answer tells the app that later texts need none
        client.display(new DisplayMessage(MessageType.MESSAGE, "AU REVOIR", 5000L, false, null, ConnectionKind.UNKNOWN));
        // Waits up to 10 s for the second text to reach the terminal's screen before reading what
        // it received.
        for (long end = System.currentTimeMillis() + 10000; !terminal.screen.equals("AU REVOIR") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        StringBuilder sent = new StringBuilder();
        for (NepMessage message : terminal.received) {
            if ("EftDisplay".equals(message.getField("MESSAGE_TYPE")) && "PosRequest".equals(message.getField("MESSAGE_NAME"))) {
                sent.append(message.getField("TEXT")).append(' ').append(message.getField("TIMEOUT")).append(' ')
                        .append(message.getField("SUB_MESSAGE_TYPE")).append(';');
            }
        }
        // The first text has no SUB_MESSAGE_TYPE and the second has NO_ACK, both with their 5000
        // timeout.
        assertEquals("BONJOUR 5000 null;AU REVOIR 5000 NO_ACK;", sent.toString());
    }

    @Test
    public void aSilentLoginShowsNothing() throws Exception {
        server = terminal.listen(8888);
        SecureRequest request = new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE, null);
        request.setIpAddress("127.0.0.1");
        request.setSilentMode(true);
        client.login(request);
        recorder.next();
        DisplayMessage message = new DisplayMessage(MessageType.QUESTION, "?", 1000L, false, new String[] {"OUI"}, ConnectionKind.UNKNOWN);
        // In silent mode the question is not put to the caller: postUIRequest returns null and no
        // prompt is recorded.
        assertNull(client.postUIRequest(message));
        assertTrue(recorder.prompts.isEmpty());
    }

    @Test
    public void anEntryWithoutItsLengthsIsAnsweredWithStatus4() throws Exception {
        // A plain socket instead of PaymentTerminal, so the peer thread decides every message the
        // client sees.
        server = new ServerSocket(8888);
        Thread peer = new Thread(() -> {
            try (Socket socket = server.accept()) {
                StreamTransport link = new StreamTransport(socket.getInputStream(), socket.getOutputStream());
                NspProtocol nsp = new NspProtocol(link);
                // The client's login request. Both answers echo its MESSAGE_ID with GLOBAL_STATUS
                // 1, which the client takes as a successful login.
                NepMessage login = read(link, nsp);
                for (String name : new String[] {"PosStatus", "PosResponse"}) {
                    NepMessage answer = new NepMessage();
                    answer.setField("MESSAGE_NAME", name);
                    answer.setField("MESSAGE_TYPE", "Login");
                    answer.setField("MESSAGE_ID", login.getField("MESSAGE_ID"));
                    answer.setField("GLOBAL_STATUS", "1");
                    nsp.send(answer.buffer.getBytes(StandardCharsets.ISO_8859_1), (byte) 4);
                }
                // Reads and drops the client's next message before sending the entry prompt.
                read(link, nsp);
                // The entry carries TEXT and TIMEOUT but no length fields.
                NepMessage entry = new NepMessage();
                entry.setField("MESSAGE_NAME", "EftRequest");
                entry.setField("MESSAGE_TYPE", "PosEntry");
                entry.setField("TEXT", "CODE");
                entry.setField("TIMEOUT", "1000");
                nsp.send(entry.buffer.getBytes(StandardCharsets.ISO_8859_1), (byte) 4);
                // The client's reply to the entry goes into recorder.results, and so does any
                // exception, so the test always has something to read.
                recorder.results.add(read(link, nsp));
            } catch (Exception e) {
                recorder.results.add(e);
            }
        });
        peer.start();
        SecureRequest request = new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE, null);
        request.setIpAddress("127.0.0.1");
        client.login(request);
        assertEquals("Success", recorder.<ServerResponse>next().getResult());
        // The client answers the entry itself with status 4, without raising a prompt for the
        // caller.
        NepMessage answer = recorder.next();
        assertEquals("PosEntry", answer.getField("MESSAGE_TYPE"));
        assertEquals("4", answer.getField("GLOBAL_STATUS"));
        assertTrue(recorder.prompts.isEmpty());
    }

    private static NepMessage read(StreamTransport link, NspProtocol nsp) {
        // Yields for up to 5 s until the link has data, then receives.
        for (long end = System.currentTimeMillis() + 5000; !link.hasData(0) && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        NepMessage message = new NepMessage();
        // ISO-8859-1 maps each byte to one char, so the message's bytes survive the conversion to
        // a String.
        message.buffer = new String(nsp.receive(1000), StandardCharsets.ISO_8859_1);
        return message;
    }
}

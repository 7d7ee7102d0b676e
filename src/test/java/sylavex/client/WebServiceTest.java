/*
 * Drives the app's AllPosClient against a PaymentTerminal on loopback port 8888 and a local
 * WebService, checking what reaches the server and what the terminal gets back. Each test starts
 * with login(), whose terminal-side handling relays the merchant code to webServiceUrl through the
 * app and, when fileUrl is set, has the app download that file. relayed() reads the SrvResponses
 * the terminal received, and waitForServer() polls the service's log of requests. The client's
 * answers arrive asynchronously in the recorder's queue, so tests read them with next().
 */
package sylavex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.payment.BatchRequest;
import app.payment.Choice;
import app.payment.ExtendedMessage;
import app.payment.NepMessage;
import app.payment.NotificationChannel;
import app.payment.NotificationRequest;
import model.BaseRequest;
import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;
import terminal.PaymentTerminal;
import webservice.WebService;

/** The web service: the terminal's relays through the app, and the app's own XML requests. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private final Recorder recorder = new Recorder();
    private final AllPosClient client = new AllPosClient(recorder, null, RuntimeEnvironment.getApplication(), false);
    private final PaymentTerminal terminal = new PaymentTerminal();
    private WebService webService;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        webService = new WebService(0);
        // The terminal serves one connection at a time on loopback; login() points the client at
        // 127.0.0.1.
        server = terminal.listen(8888);
        terminal.webServiceUrl = webService.url("/relay");
        // Sent as each relay's TIMEOUT; the terminal itself waits relayMillis + 5000 = 6 s for
        // each SrvResponse.
        terminal.relayMillis = 1000;
    }

    @After
    public void tearDown() throws Exception {
        // Logs off while the terminal link is still open; closing the socket afterwards ends the
        // terminal's accept loop.
        client.logoff();
        client.interrupt();
        server.close();
        webService.stop();
    }

    private ServerResponse login(String password) throws Exception {
        // M1 is the merchant code the terminal relays, as in "LOGIN M1".
        SecureRequest request = new SecureRequest("M1", new String[] {webService.url("/ws")}, ServiceRequest.FIRST_ALIVE, null);
        request.setIpAddress("127.0.0.1");
        request.setLogin("marie");
        request.setPassword(password);
        request.setCurrentPassword("old");
        client.login(request);
        // Takes the oldest queued result unchecked, so a result left over from an earlier step
        // would fail the cast to ServerResponse.
        return recorder.next();
    }

    /** The app's SrvResponses to the terminal, as "STATUS DATA". */
    private String relayed() {
        // A field missing from a message prints as "null", as in "4 null".
        return terminal.received.stream().filter(m -> "SrvResponse".equals(m.getField("MESSAGE_NAME")))
                .map(m -> m.getField("GLOBAL_STATUS") + " " + m.getField("DATA")).collect(Collectors.joining(", "));
    }

    private String waitForServer(String prefix) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, scanning every request since the service started, not
        // only new ones.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String request : webService.received) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
        }
        throw new AssertionError("the server received no " + prefix + " in " + webService.received);
    }

    @Test
    public void theLoginRelaysReachTheServerInClearAndCompressed() throws Exception {
        ServerResponse response = login(null);
        assertEquals("Success", response.getResult());
        // The second relay carries only the zlib-compressed code, in DATA_ZLA; the service logs it
        // as M1.
        assertEquals("[RELAY /relay LOGIN M1, RELAY /relay M1]", webService.received.toString());
        assertEquals("1 ACCEPTE 1 LOGIN M1, 1 ACCEPTE 2 M1", relayed());
        // The terminal takes its merchant label from the first relay's DATA unless that is empty.
        assertEquals("ACCEPTE 1 LOGIN M1", response.merchantLabel);
    }

    @Test
    public void aRelayThatFailsOrOutlastsItsTimeoutGivesStatus4() throws Exception {
        terminal.webServiceUrl = webService.url("/relay/error");
        // The terminal sends both relays before checking either, and refuses with
        // SERVER_UNREACHABLE (40) unless both come back with status 1.
        assertEquals(Arrays.asList(PaymentTerminal.SERVER_UNREACHABLE), login(null).getExtendedResults());
        terminal.webServiceUrl = webService.url("/relay/slow");
        webService.slowMillis = 3000;
        login(null);
        // Two relays per login, over the two logins: slowMillis 3000 outlasts the 1000 ms relay
        // TIMEOUT, so the slow pair fails like the error pair.
        assertEquals("4 null, 4 null, 4 null, 4 null", relayed());
    }

    @Test
    public void anEmptyReplyAdds116() throws Exception {
        terminal.webServiceUrl = webService.url("/relay/empty");
        ServerResponse response = login(null);
        // Both relays succeed with empty DATA, so the terminal keeps the label "COMMERCE M1".
        assertEquals("1 , 1 ", relayed());
        assertEquals(Arrays.asList(116), response.getExtendedResults());
    }

    @Test
    public void theTerminalsFileIsDownloadedOrRefused() throws Exception {
        terminal.fileUrl = webService.url("/files/param.bin");
        login(null);
        assertEquals("OK " + WebService.fileContent("param.bin").length + " WebResponse 1", terminal.fileCheck);
        // Not a URL, so the app answers with a plain WebResponse frame instead of the file.
        terminal.fileUrl = "nowhere";
        login(null);
        assertEquals("WebResponse 4", terminal.fileCheck);
        terminal.fileUrl = webService.url("/relay/slow"); // answers after the terminal's 1 s TIMEOUT
        webService.slowMillis = 3000;
        login(null);
        assertEquals("WebResponse 4", terminal.fileCheck);
    }

    @Test
    public void aPasswordResetReachesTheServer() throws Exception {
        // This password makes the client send a reset request carrying the login.
        ServerResponse response = login("__R3S3T_P@SSW0RD__");
        assertTrue(waitForServer("XML Login Reset").contains("marie"));
        // an answer of the server is not handled: 108
        assertEquals(Arrays.asList(108), response.getExtendedResults());
    }

    @Test
    public void aPasswordChangeSendsTheNewPassword() throws Exception {
        ServerResponse response = login("__CH@NG3_P@SSW0RD__secret");
        // The new password follows the marker in the same string.
        assertTrue(waitForServer("XML Login Change").contains("secret"));
        assertEquals(Arrays.asList(108), response.getExtendedResults());
    }

    @Test
    public void getDataAsksForTheView() throws Exception {
        // Logs in first so the terminal has a session.
        login(null);
        ExtendedMessage request = new ExtendedMessage();
        request.serverUrls = new String[] {webService.url("/ws")};
        request.serviceRequest = ServiceRequest.FIRST_ALIVE;
        request.login = "marie";
        request.viewType = Choice.SECOND;
        request.objectIdentifier = "42-20261216";
        client.getData(request);
        assertTrue(waitForServer("XML GetData").contains("View_Session"));
        // the view's links are not read, so the answer is the failure 108
        assertEquals(Arrays.asList(108), recorder.next(BatchRequest.class).getExtendedResults());
    }

    /**
     * One request object is reused; only channel, recipient and content change between sends.
     */
    @Test
    public void notificationsGoToTheRecipientByTheChosenMode() throws Exception {
        login(null);
        NotificationRequest request = new NotificationRequest();
        request.serverUrls = new String[] {webService.url("/ws")};
        request.serviceRequest = ServiceRequest.FIRST_ALIVE;
        request.channel = NotificationChannel.EMAIL;
        request.recipient = "marie@example.org";
        request.content = "transaction;123";
        client.sendNotification(request);
        assertTrue(waitForServer("XML Reprint").contains("name=\"marie@example.org\""));
        assertEquals(BaseRequest.class, recorder.next(BaseRequest.class).getClass()); // its outcome comes back
        request.channel = NotificationChannel.SMS;
        request.recipient = "0600000000";
        request.content = "reconciliation;7-20261216";
        client.sendNotification(request);
        assertTrue(waitForServer("XML Report").contains("type=\"0600000000\""));
        // A transaction number of 0 asks for the last transaction instead of a given one.
        request.content = "transaction;0";
        client.sendNotification(request);
        // This prefix is longer than "XML Reprint", so the earlier Reprint request cannot satisfy
        // it.
        waitForServer("XML ReprintLastTrs");
    }
}

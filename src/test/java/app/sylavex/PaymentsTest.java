package app.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bellevio.pos.AppConsole;
import com.bellevio.pos.AppConsoleTest;

/** The sylavex channel's payment jobs, from the start to the terminal stand-in over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * A test-mode login for merchant M1 with terminal type 1, reused by most tests.
     */
    private static final String LOGIN = "sylavex login {\"merchantId\":\"M1\",\"terminalType\":1,\"isTest\":true}";

    private static void assertContains(String output, String expected) {
        // The failure message shows the whole output, so a missing substring can be seen in
        // context.
        assertTrue("expected \"" + expected + "\" in:\n" + output, output.contains(expected));
    }

    private static String received() {
        // Each received message becomes its name and type, for example PosRequest Refund, joined
        // by commas in arrival order.
        return AppConsole.terminal.received.stream().map(m -> m.getField("MESSAGE_NAME") + " " + m.getField("MESSAGE_TYPE"))
                .collect(Collectors.joining(", "));
    }

    @Test
    public void loginSucceeds() throws Exception {
        assertContains(AppConsoleTest.play(LOGIN, "await loginResponse", "sylavex logoff"),
                "dart <- sylavex loginResponse {status=0, error=null}");
    }

    @Test
    public void aRefusedLoginGivesItsFirstExtendedResult() throws Exception {
        // An empty merchant id outside test mode is refused with status 1 and error 3.
        assertContains(AppConsoleTest.play("sylavex login {\"merchantId\":\"\",\"terminalType\":1,\"isTest\":false}",
                "await loginResponse", "sylavex logoff"), "dart <- sylavex loginResponse {status=1, error=3}");
    }

    @Test
    public void aDebitIsPaid() throws Exception {
        String output = AppConsoleTest.play(LOGIN, "await loginResponse", "terminal card 0",
                "sylavex initTransaction {\"type\":1,\"centimes\":1250}", "await transactionResponse", "sylavex logoff");
        assertContains(output, "transactionResponse {status=0, transactionId=");
        // Type 1 is a debit, and 1250 centimes print as 12.50 EUR on the ticket.
        assertContains(output, "DEBIT\n12.50 EUR\n");
        assertContains(output, "TICKET CLIENT, merchantTicket=null, localTransactionsCount=1}");
    }

    @Test
    public void aCreditIsRefunded() throws Exception {
        String output = AppConsoleTest.play(LOGIN, "await loginResponse", "terminal card 0",
                "sylavex initTransaction {\"type\":0,\"centimes\":500}", "await transactionResponse", "sylavex logoff");
        // Type 0 is a refund, sent to the terminal as a PosRequest of type Refund.
        assertContains(output, "REFUND\n5.00 EUR\n");
        assertContains(received(), "PosRequest Refund");
    }

    @Test
    public void fetchingLocalTransactionsSendsALogout() throws Exception {
        // The wait gives the logout exchange time to finish before logoff.
        AppConsoleTest.play(LOGIN, "await loginResponse", "sylavex fetchLocalTransactions", "wait 1000", "sylavex logoff");
        assertContains(received(), "PosRequest Logout, PosStatus Logout");
    }

    @Test
    public void anAbortEndsThePendingPayment() throws Exception {
        String output = AppConsoleTest.play(LOGIN, "await loginResponse", "terminal card 5000",
                "sylavex initTransaction {\"type\":1,\"centimes\":700}", "wait 300", "sylavex abortCurrentTransaction",
                "await transactionResponse", "sylavex logoff");
        // The abort is sent 300 ms after the payment starts, and the terminal receives it as a
        // PosAbort.
        assertContains(received(), "PosAbort PosAbort");
        // The aborted payment still ends with a response: status 1, error 4 and a customer ticket
        // for 7.00 EUR.
        assertContains(output, "transactionResponse {status=1, error=4, customerTicket=COMMERCE M1\nDEBIT\n7.00 EUR");
    }

    @Test
    public void logoffClosesTheLibraryAndALaterLoginIsAnswered() throws Exception {
        String output = AppConsoleTest.play(LOGIN, "await loginResponse", "sylavex logoff", LOGIN, "await loginResponse", "sylavex logoff");
        // Robolectric has one socket per Bluetooth device, which stays closed: the answer is a refusal
        assertContains(output, "loginResponse {status=0, error=null}\n> sylavex logoff");
        assertContains(output, "> sylavex login {\"merchantId\":\"M1\",\"terminalType\":1,\"isTest\":true}\nreply success null\n"
                + "> await loginResponse\ndart <- sylavex loginResponse {status=1, error=105}");
        // The bonded device's RFCOMM socket is still not connected after both logoffs.
        assertFalse(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).isConnected());
    }
}

/*
 * Plays scripted console sessions through AppConsole to check how the terminal's prompts during a
 * transaction are answered: menu picks, keyed entries, a question asked after authentication, an
 * unanswered prompt, and plain displays. play wraps each script with a login, a wait for its
 * reply, a zero card delay and a logoff. Each test then checks the printed console output and,
 * through answers, the EftResponse messages that the terminal received. AppConsole.terminal is
 * replaced on every run, so answers only reflects the most recent play.
 */
package app.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.bellevio.pos.AppConsole;
import com.bellevio.pos.AppConsoleTest;

/** The terminal's prompts during a transaction, answered through PaymentDialogHandler's dialogs and Dart. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * The first line of every script, a login call on the sylavex channel with its JSON arguments.
     */
    private static final String LOGIN = "sylavex login {\"merchantId\":\"M1\",\"terminalType\":1,\"isTest\":true}";
    /**
     * 6000 centimes appear on the ticket as 60.00 EUR.
     */
    private static final String PAY_60 = "sylavex initTransaction {\"type\":1,\"centimes\":6000}";
    /**
     * This type 7 request is the one whose flow asks CONFIRMER ANNULATION ? and waits for
     * authentication in the tests below.
     */
    private static final String VOID = "sylavex initTransaction {\"type\":7,\"centimes\":900}";

    /**
     * The array has lines.length + 4 slots: three header lines, the caller's lines from index 3,
     * and logoff in the last slot. For example, two lines give six slots, with the lines at 3 and
     * 4 and logoff at 5. "terminal card 0" makes the card present at once.
     */
    private static String play(String... lines) throws Exception {
        String[] all = new String[lines.length + 4];
        all[0] = LOGIN;
        all[1] = "await loginResponse";
        all[2] = "terminal card 0";
        System.arraycopy(lines, 0, all, 3, lines.length);
        all[all.length - 1] = "sylavex logoff";
        return AppConsoleTest.play(all);
    }

    /** The app's answers to the terminal's prompts, as "TYPE STATUS INPUT". */
    private static String answers() {
        // A missing field is concatenated as the text null, which is why a display acknowledgement
        // reads "PosDisplay 1 null".
        return AppConsole.terminal.received.stream().filter(m -> "EftResponse".equals(m.getField("MESSAGE_NAME")))
                .map(m -> m.getField("MESSAGE_TYPE") + " " + m.getField("GLOBAL_STATUS") + " " + m.getField("INPUT_TEXT"))
                .collect(Collectors.joining(", "));
    }

    /**
     * Prints the whole console output on failure so the script's trace can be read.
     */
    private static void assertContains(String output, String expected) {
        assertTrue("expected \"" + expected + "\" in:\n" + output, output.contains(expected));
    }

    @Test
    public void theMenuChoiceAndTheKeyedPinGoBack() throws Exception {
        // "dialog" prints the menu's items. "pick 1" takes the second item (0-based), VISA. The
        // second dialog is the entry field, which is filled and then confirmed.
        String output = play(PAY_60, "await dialog", "dialog", "pick 1", "await dialog", "type 1234", "press Valider",
                "await transactionResponse");
        assertContains(output, "  item 1: VISA");
        // The order is the received order: the display acknowledgement, then the menu choice, then
        // the keyed entry.
        assertEquals("PosDisplay 1 null, PosMenu 1 VISA, PosEntry 1 1234", answers());
        assertContains(output, "60.00 EUR\nTRS");
        assertContains(output, "VISA\nAUTO");
    }

    @Test
    public void aWrongPinIsRefusedAndAbandonGivesStatus4() throws Exception {
        // Two payments in one run: the first confirms 9999, and the second abandons the entry
        // dialog instead of typing.
        String output = play(PAY_60, "await dialog", "pick 0", "await dialog", "type 9999", "press Valider",
                "await transactionResponse", PAY_60, "await dialog", "pick 0", "await dialog", "press Abandonner",
                "await transactionResponse");
        assertContains(output, "transactionResponse {status=1, error=12");
        assertContains(output, "transactionResponse {status=1, error=4");
        // answers spans both payments, so the second one's menu choice and abandoned entry follow
        // the first's entry.
        assertContains(answers(), "PosEntry 1 9999, PosDisplay 1 null, PosMenu 1 CB, PosEntry 4 null");
    }

    @Test
    public void theQuestionIsAskedAfterAuthentication() throws Exception {
        // Two awaits of uiRequest wait for the first and second calls in turn, because AppConsole
        // counts awaits per method. The dialog only opens once the authentication answer is sent.
        String output = play(VOID, "await uiRequest", "await uiRequest", "sylavex authenticationResponse {\"success\":true}",
                "await dialog", "press OUI", "await transactionResponse");
        assertContains(output, "uiRequest {actionType=2, message=CONFIRMER ANNULATION ?, timeout=30000, authenticationNeeded=true, labels=OUI,NON");
        assertContains(answers(), "PosQuestion 1 OUI");
        assertContains(output, "transactionResponse {status=0");
    }

    @Test
    public void aRefusedAuthenticationShowsNoDialog() throws Exception {
        String output = play(VOID, "await uiRequest", "await uiRequest", "sylavex authenticationResponse {\"success\":false}",
                "await transactionResponse");
        // A failed authentication leaves no dialog created at all, not merely a closed one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        assertContains(answers(), "PosQuestion 4 null");
        assertContains(output, "transactionResponse {status=1, error=4");
    }

    @Test
    public void anUnansweredPromptIsDismissedAfterItsTimeout() throws Exception {
        // The prompt time is set before paying, and the opened dialog is never answered; awaiting
        // transactionResponse lets it run out.
        String output = play("terminal prompt 2000", PAY_60, "await dialog", "await transactionResponse");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertContains(answers(), "PosMenu 4 null");
        assertContains(output, "transactionResponse {status=1, error=4");
    }

    @Test
    public void displaysReachDartAndAreAcknowledgedUnlessNoAck() throws Exception {
        // An 800-centime payment with no scripted answers, so only displays occur.
        String output = play("sylavex initTransaction {\"type\":1,\"centimes\":800}", "await transactionResponse");
        // Without MESSAGE_CODE the code in the uiRequest comes from the French text, as the
        // existing note says for the second display.
        assertContains(output, "uiRequest {actionType=0, message=PRESENTEZ CARTE, timeout=0, authenticationNeeded=false, labels=null, minLength=0, maxLength=0, code=14}");
        // no MESSAGE_CODE: the French text gives the code
        assertContains(output, "uiRequest {actionType=0, message=PAIEMENT ACCEPTE, timeout=0, authenticationNeeded=false, labels=null, minLength=0, maxLength=0, code=8}");
        // Two displays reach Dart but only one acknowledgement reaches the terminal.
        assertEquals("PosDisplay 1 null", answers());
    }
}

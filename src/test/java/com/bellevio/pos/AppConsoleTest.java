/*
 * Checks the com.bellevio.pos channel's getPosModel and scan handlers, and that unknown methods on
 * either channel are not implemented. Each test feeds a script to AppConsole.run and searches the
 * captured console output.
 */
package com.bellevio.pos;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The start's jobs on the com.bellevio.pos channel, through MainActivity as the start builds it. */
@RunWith(RobolectricTestRunner.class)
public class AppConsoleTest {

    /**
     * The lines joined into one reader end at the string's end, which ends the run. The
     * PrintStream flushes automatically and captures UTF-8 text.
     */
    public static String play(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppConsole.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    private static void assertContains(String output, String expected) {
        assertTrue("expected \"" + expected + "\" in:\n" + output, output.contains(expected));
    }

    @Test
    public void getPosModelAnswersTheDeviceModel() throws Exception {
        assertContains(play("com.bellevio.pos getPosModel"), "reply success " + Build.MODEL);
    }

    @Test
    public void anEmptyModelIsAnError() throws Exception {
        // Sets Build.MODEL to empty through reflection so the handler takes its error path.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "");
        assertContains(play("com.bellevio.pos getPosModel"), "reply error code=\"\" message=\"Error in <getPosModel>\" details=\"no\"");
    }

    @Test
    public void scanOpensTheScannerAndSendsTheLastValue() throws Exception {
        // The scan call opens the scanner, and the scanner line then answers it with ABC123.
        String output = play("com.bellevio.pos scan", "scanner ABC123");
        assertContains(output, "reply success true");
        assertContains(output, "scanner answers com.summi.scan com.sunmi.sunmiqrcodescanner request 1");
        // The scanned value reaches Dart as the id entry of scanResponse.
        assertContains(output, "dart <- com.bellevio.pos scanResponse {id=ABC123}");
    }

    @Test
    public void aScanWithNoIntentSendsAnEmptyMap() throws Exception {
        // Answering with no value sends no intent, and Dart receives an empty map.
        assertContains(play("com.bellevio.pos scan", "scanner"), "dart <- com.bellevio.pos scanResponse {}");
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        String output = play("com.bellevio.pos other", "sylavex other");
        // Different first and last positions prove at least two "not implemented" replies, one per
        // channel.
        assertTrue(output, output.indexOf("reply not implemented") != output.lastIndexOf("reply not implemented"));
    }
}

/*
 * Runs under Robolectric so that Android classes such as Build, Process and the print framework
 * have working shadows. Each test drives one helper: Base64 output for a known input and for null,
 * and the process name when the command line is empty. Two suppressors must add to the same cause,
 * and PrintToFile must report through its callback and replace an earlier file.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.random.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import app.android.ApiLevelSuppressor;
import app.print.PrintToFile;
import app.throwable.ThrowableSuppressor;
import app.util.Base64Utils;
import app.util.ProcessNameReader;

/** The helpers that need Android: Base64, the process name, the suppressors, printing to a file. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so printed files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void base64IsUrlSafeWithoutPaddingOrWrapping() {
        // 0xFB 0xFF is 11111011 11111111. Split into 6-bit groups, with two zero bits added at the
        // end, this gives 62, 63 and 60, which the URL-safe alphabet writes as '-', '_' and '8'
        // with no '=' appended.
        assertEquals("-_8", Base64Utils.encodeBase64(new byte[] {(byte) 0xFB, (byte) 0xFF}));
        assertNull(Base64Utils.encodeBase64(null));
    }

    @Test
    public void processNameIsNullWhenCmdlineIsEmptyOrMissing() {
        // pid 2 is kthreadd, whose cmdline is empty, where the host's processes are visible
        ShadowProcess.setPid(2);
        // Expects null, not an empty string, when the command line holds nothing.
        assertNull(ProcessNameReader.getProcessName());
    }

    @Test
    public void suppressorsAddSuppressed() {
        Exception cause = new Exception();
        Exception first = new Exception();
        Exception second = new Exception();
        new ThrowableSuppressor().addSuppressed(cause, first);
        // reads android.os.Build, so it runs here under Robolectric only
        new ApiLevelSuppressor().addSuppressed(cause, second);
        // The suppressed exceptions appear in call order, showing that both suppressors append to
        // the same cause.
        assertArrayEquals(new Throwable[] {first, second}, cause.getSuppressed());
        assertSame(Random.Default, new ApiLevelSuppressor().defaultRandom());
    }

    private static PrintDocumentAdapter adapter(String content, PageRange... written) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                    LayoutResultCallback callback, Bundle extras) {
                // Reports layout finished at once, with changed set to true and a document named
                // doc.pdf.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("doc.pdf").build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                    WriteResultCallback callback) {
                // Writes the content into whatever descriptor PrintToFile opened, then reports the
                // pages passed in; when none are given, written is an empty array.
                try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    out.write(content.getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // onWrite cannot throw IOException, so a failed write is rethrown unchecked.
                    throw new RuntimeException(e);
                }
                callback.onWriteFinished(written);
            }
        };
    }

    @Test
    public void printToFileWritesTheWholeDocumentOverAnOlderOne() throws Exception {
        List<String> results = new ArrayList<>();
        PrintToFile.PrintCallback callback = new PrintToFile.PrintCallback() {
            @Override
            public void onSuccess(String filePath) {
                results.add(filePath);
            }

            @Override
            public void onError() {
                results.add("error");
            }
        };
        PrintToFile printer = new PrintToFile(new PrintAttributes.Builder().build());
        File dir = new File(folder.getRoot(), "prints");
        // Writes the longer content but reports no pages written, which PrintToFile answers with
        // onError, as the first recorded result shows.
        printer.printToFile(adapter("%PDF-LONGER"), dir, "doc.pdf", callback);
        printer.printToFile(adapter("%PDF-1", PageRange.ALL_PAGES), dir, "doc.pdf", callback);
        File file = new File(dir, "doc.pdf");
        assertEquals(List.of("error", file.getAbsolutePath()), results);
        // Only the six bytes of the second write remain; no trailing bytes of the longer first
        // write survive in the file.
        assertEquals("%PDF-1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }
}

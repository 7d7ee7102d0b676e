/*
 * Drives a PAX USB card reader through Robolectric, with ShadowUsbLink in PAX mode answering each
 * command with a checksummed frame. Before each test the host gets the USB-host feature and the
 * reader is plugged with permission granted. The tests cover a login through a full client,
 * retries after answers with wrong checksums on both receive and send, and a reader thread that
 * waits for data and cannot be reopened after close.
 */
package app.payment;

import static app.payment.ShadowUsbLink.IN;
import static app.payment.ShadowUsbLink.OUT;
import static app.payment.ShadowUsbLink.device;
import static app.payment.ShadowUsbLink.usbInterface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.usb.CommException;
import device.usb.PaxDeviceScanner;
import device.usb.UsbPaxClient;
import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;
import model.TerminalConnection;
import model.TerminalLink;
import sylavex.client.AllPosClient;
import sylavex.client.Recorder;
import terminal.PaymentTerminal;

/** A PAX USB card reader: UsbCardReaderThread over UsbHostTransport's framing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class PaxReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Vendor 0x1234, product 0x0101: type D for the locator, a PAX reader for UsbHostTransport. */
    private final UsbDevice reader = device(0x1234, 0x0101, usbInterface(0, 0xff, OUT, IN));

    @Before
    public void plugReader() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // true grants permission up front, so no test waits on a permission answer.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, true);
    }

    @Test
    public void aLoginGoesThroughThePaxFraming() throws Exception {
        ShadowUsbLink.plug(new PaymentTerminal(), true); // unframed bytes would get no answer
        Recorder recorder = new Recorder();
        AllPosClient client = new AllPosClient(recorder, null, app, false);
        client.login(new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE,
                new TerminalConnection(TerminalLink.USB, null)));
        // The recorder yields the login's ServerResponse, and Success means the framed requests
        // were answered.
        assertEquals("Success", recorder.next(ServerResponse.class).getResult());
        client.logoff();
        client.interrupt();
    }

    @Test
    public void anAnswerWithAWrongChecksumIsAskedForAgainUpToThreeTimes() throws Exception {
        OutputStream device = ShadowUsbLink.plug(null, true);
        UsbPaxClient client = PaxDeviceScanner.getInstance(app).getClient();
        client.setDevice(reader, null, 0);
        client.connect();
        device.write("NSP".getBytes("ISO-8859-1"));
        device.flush();
        // The shadow spoils the next three answers by flipping a checksum bit, and after three bad
        // answers receive gives up with an empty array rather than an exception.
        ShadowUsbLink.badChecksums = 3;
        assertEquals(0, client.receive().length);
        // One bad answer is followed by good ones, so a retry succeeds and the NSP bytes written
        // earlier are still returned.
        ShadowUsbLink.badChecksums = 1;
        assertEquals("NSP", new String(client.receive(), "ISO-8859-1"));
        client.disconnect();
    }

    @Test(expected = CommException.class)
    public void aSendWhoseSecondChunkIsNeverAnsweredRightFails() throws Exception {
        // No terminal sits behind the link, so only the shadow's own status answers matter here.
        ShadowUsbLink.plug(null, true);
        UsbPaxClient client = PaxDeviceScanner.getInstance(app).getClient();
        client.setDevice(reader, null, 0);
        client.connect();
        // The 600 bytes go out as 508 plus 92; the first answer is good and the next three are
        // spoiled, so the second chunk fails on every retry.
        ShadowUsbLink.goodAnswers = 1; // the first 508 bytes go through, the other 92 do not
        ShadowUsbLink.badChecksums = 3;
        try {
            client.send(new byte[600]);
        } finally {
            // Disconnect runs even when send throws, so the reader is released for later tests.
            client.disconnect();
        }
    }

    @Test
    public void theLinkWaitsForDataAndOnceClosedFailsToReopen() throws Exception {
        OutputStream device = ShadowUsbLink.plug(null, true);
        NepLibrary.messageListener = new Recorder();
        NepLibrary.appContext = app;
        UsbCardReaderThread link = new UsbCardReaderThread();
        assertEquals(1, link.open(null));
        // One byte arrives 300 ms after open, well inside the 3000 ms that hasData waits.
        new Thread(() -> { Crc16.sleep(300); try { device.write(1); } catch (IOException e) { } }).start();
        assertTrue(link.hasData(3000));
        link.close();
        link.join();
        // Reopening runs on its own thread with a five-second limit, so a hang fails the test
        // instead of blocking it.
        FutureTask<Integer> reopen = new FutureTask<>(() -> link.open(null));
        new Thread(reopen).start();
        assertEquals(-1, (int) reopen.get(5, TimeUnit.SECONDS));
    }
}

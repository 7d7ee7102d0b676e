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
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import model.CurrencyInfo;
import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;
import model.TerminalConnection;
import model.TerminalLink;
import model.TransactionKind;
import model.TransactionRequest;
import model.TransactionResult;
import sylavex.client.AllPosClient;
import sylavex.client.Recorder;
import terminal.PaymentTerminal;

/** USB terminals (UsbTransport, found by UsbDeviceLocator) and the host device's identity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class UsbTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    /** Type A, the ids listed beside it (link on interface 1: OUT, IN), type B (interface 3: IN, OUT). */
    private final UsbDevice typeA = device(7531, 56506, usbInterface(0, 2), usbInterface(1, 10, OUT, IN));
    /**
     * Same layout as typeA but with a vendor that none of the type checks match; findQ20Terminal
     * locates it instead.
     */
    private final UsbDevice listed = device(0x2873, 0x3031, usbInterface(0, 2), usbInterface(1, 10, OUT, IN));
    /**
     * Here the bulk pair sits on interface 3, listed IN before OUT, after three interfaces without
     * endpoints.
     */
    private final UsbDevice typeB = device(1840, 260, usbInterface(0, 2), usbInterface(1, 10), usbInterface(2, 1),
            usbInterface(3, 10, IN, OUT));

    @Test
    public void eachTerminalTypeLogsInAndPays() throws Exception {
        for (UsbDevice terminal : new UsbDevice[] {typeA, listed, typeB}) {
            shadowOf(usb).addOrUpdateUsbDevice(terminal, true);
            ShadowUsbLink.plug(new PaymentTerminal(), false);
            Recorder recorder = new Recorder();
            AllPosClient client = new AllPosClient(recorder, null, app, false);
            client.login(new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE,
                    new TerminalConnection(TerminalLink.USB, null)));
            // The vendor id in the message names the device that failed.
            assertEquals("vendor " + terminal.getVendorId(), "Success", recorder.next(ServerResponse.class).getResult());
            // 1250 in minor units with two decimals is 12.50 EUR, and the result's finalAmount
            // must match it.
            client.startTransaction(new TransactionRequest(TransactionKind.DEBIT, 1250, new CurrencyInfo("EUR", 2, 978), false, "T1"));
            assertEquals(1250, recorder.next(TransactionResult.class).finalAmount);
            client.logoff();
            client.interrupt();
            // The device is removed before the next pass, so only one terminal is plugged at a
            // time.
            shadowOf(usb).removeUsbDevice(terminal);
        }
    }

    /**
     * The checks run in the order A, B, C, D and the first match wins; a device that matches none
     * gives -.
     */
    private static String type(UsbDevice device) {
        return UsbDeviceLocator.isTerminalTypeA(device) ? "A" : UsbDeviceLocator.isTerminalTypeB(device) ? "B"
                : UsbDeviceLocator.isTerminalTypeC(device) ? "C" : UsbDeviceLocator.isTerminalTypeD(device) ? "D" : "-";
    }

    @Test
    public void theTerminalTypeComesFromVendorAndProduct() {
        StringBuilder types = new StringBuilder();
        // Traced against the expected string: 7531/56506 and 1840/56506 are A, 1840/260 is B, both
        // 12216 pairs are C, 4660/257 (0x1234/0x0101, the PAX reader's ids) is D, and 4660/260 and
        // the listed 0x2873/0x3031 match no type.
        int[][] ids = {{7531, 56506}, {1840, 56506}, {1840, 260}, {12216, 8549}, {12216, 4353}, {4660, 257}, {4660, 260},
                {0x2873, 0x3031}};
        for (int[] id : ids) {
            types.append(type(device(id[0], id[1])));
        }
        assertEquals("AABCCD--", types.toString());
        // the locator takes the listed vendor 0x2873 (not 0x2893) and skips unknown vendors
        shadowOf(usb).addOrUpdateUsbDevice(device(0x2893, 0x3031), true);
        // With only the 0x2893 device plugged, nothing is found.
        assertEquals(null, UsbDeviceLocator.findQ20Terminal(usb, NepLogger.instance));
        shadowOf(usb).addOrUpdateUsbDevice(listed, true);
        assertEquals(listed, UsbDeviceLocator.findQ20Terminal(usb, NepLogger.instance));
    }

    @Test
    public void aRefusedPermissionOpensNothing() throws Exception {
        // false leaves permission not granted, so initLibrary has to ask for it.
        shadowOf(usb).addOrUpdateUsbDevice(typeA, false);
        Recorder recorder = new Recorder();
        NepLibrary.messageListener = recorder;
        NepLibrary.appContext = app;
        // initLibrary blocks until it hears the answer, so it runs on another thread while this
        // one broadcasts.
        FutureTask<Integer> open = new FutureTask<>(() -> new NepLibrary().initLibrary("USB"));
        new Thread(open).start();
        while (!open.isDone()) { // the user's answer, until the library hears it
            app.sendBroadcast(new Intent(UsbPermissionReceiver.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            // Idling the main looper delivers the broadcast to the registered receivers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(-1, (int) open.get());
        // There are two prompts: one while permission is checked, then the refusal.
        assertEquals("Vérification autorisation de connexion USB...", recorder.prompts.get(0).getText());
        assertEquals("Connexion USB non autorisée", recorder.prompts.get(1).getText());
    }

    @Test
    public void theLinkWaitsForDataAndOnceClosedFailsToReopen() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(typeA, true);
        OutputStream device = ShadowUsbLink.plug(null, false);
        NepLibrary.messageListener = new Recorder();
        NepLibrary.appContext = app;
        UsbTransport link = new UsbTransport();
        assertEquals(1, link.open("USB"));
        // One byte arrives 300 ms after open, inside the 3000 ms that hasData waits.
        new Thread(() -> { Crc16.sleep(300); try { device.write(1); } catch (IOException e) { } }).start();
        assertTrue(link.hasData(3000));
        link.close();
        link.join();
        FutureTask<Integer> reopen = new FutureTask<>(() -> link.open("USB"));
        new Thread(reopen).start();
        // The closed transport returns -1 within five seconds instead of reopening or hanging.
        assertEquals(-1, (int) reopen.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void theHostDeviceIsKeyedByItsAndroidIdOrItsSerialOnAnFx100() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c1e");
        UsbDeviceLocator host = new UsbDeviceLocator(app);
        // On an ordinary model the value is Android and the key is the ANDROID_ID set above.
        assertEquals("Android 4f2a9c1e", host.getValue() + " " + host.getKey());
        ShadowBuild.setModel("FX100-S");
        // With model FX100-S the value becomes FX100 and the key becomes Build.SERIAL.
        assertEquals("FX100 " + Build.SERIAL, host.getValue() + " " + host.getKey());
    }
}

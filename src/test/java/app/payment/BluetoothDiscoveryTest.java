/*
 * Drives AllPosClient's Bluetooth login and BluetoothDeviceFinder on Robolectric's Bluetooth
 * shadows, with the test thread acting as the radio. Devices are shadow instances that accept
 * bonding, and a reader also has a PaymentTerminal answering on its RFCOMM socket. radio sends
 * discovery and bond broadcasts and runs the main looper until a condition holds, while the client
 * or the finder works on its own thread. The tests check choice by name or by address, a bonded
 * lookup past a nameless device, and that a finder keeps nothing between discoveries.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;
import model.TerminalConnection;
import model.TerminalLink;
import sylavex.client.AllPosClient;
import sylavex.client.Recorder;
import terminal.PaymentTerminal;

/** No bonded reader: discovery finds one, bonds it, and the login runs over BluetoothSppTransport. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * PosFlags.easyPairing is static, so it is reset after each test to keep one test's pairing
     * mode from reaching the next.
     */
    @After
    public void resetEasyPairing() {
        PosFlags.easyPairing = false;
    }

    /** A device in range, not bonded, that accepts to bond. */
    private static BluetoothDevice inRange(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Makes createBond on this device report success.
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /** A reader in range served by the terminal stand-in. */
    private static BluetoothDevice reader(String address, String name) throws Exception {
        BluetoothDevice reader = inRange(address, name);
        // The socket uses the finder's DEFAULT_UUID. PaymentTerminal reads from its output sink
        // and writes into its input feeder, so what the client sends is answered on the same
        // socket.
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(BluetoothDeviceFinder.DEFAULT_UUID);
        PaymentTerminal terminal = new PaymentTerminal();
        terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return reader;
    }

    /**
     * Plays the radio until done: a discovery finds the devices in range then finishes, and a device
     * that has bonded says so.
     */
    private void radio(BooleanSupplier done, BluetoothDevice... devices) throws Exception {
        shadowOf(adapter).setEnabled(true);
        boolean bondAnnounced = false;
        // Runs at most 200 rounds of 100 ms, about 20 seconds. The loop ends early once done is
        // true, and fails nothing itself if done never becomes true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            if (adapter.isDiscovering()) {
                // Every device in range is reported in one go, then the discovery is declared
                // finished, so each discovery the code starts sees the whole list.
                for (BluetoothDevice device : devices) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            for (BluetoothDevice device : devices) {
                // bondAnnounced is shared across all devices, so per call only the first device
                // found bonded gets an announcement.
                if (!bondAnnounced && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                    bondAnnounced = true;
                }
            }
            // Broadcast receivers run on the main looper, so it must be idled for the sent intents
            // to be delivered; the sleep gives time to the other thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private ServerResponse login(String address, BluetoothDevice... devices) throws Exception {
        Recorder recorder = new Recorder();
        AllPosClient client = new AllPosClient(recorder, null, app, false); // with easy pairing
        client.login(new SecureRequest("M1", new String[] {"http://127.0.0.1:1/ws"}, ServiceRequest.FIRST_ALIVE,
                new TerminalConnection(TerminalLink.BLUETOOTH, address)));
        radio(() -> recorder.results.stream().anyMatch(ServerResponse.class::isInstance), devices);
        ServerResponse response = recorder.next(ServerResponse.class);
        client.logoff();
        client.interrupt();
        return response;
    }

    @Test
    public void discoveryFindsAReaderByItsNameThenBondsIt() throws Exception {
        BluetoothDevice phone = inRange("00:11:22:33:44:01", "Phone");
        // No address is given, so with a phone and a reader both in range, the reader must be
        // picked by its NEP- name.
        assertEquals("Success", login(null, phone, reader("00:11:22:33:44:55", "NEP-4455")).getResult());
    }

    @Test
    public void discoveryFindsTheReaderAtTheAddressGiven() throws Exception {
        BluetoothDevice otherReader = inRange("00:11:22:33:44:02", "NEP-0002");
        // Another device with a NEP- name is in range, yet the device at the given address is
        // chosen even though its name does not start with NEP-.
        assertEquals("Success", login("00:11:22:33:44:66", otherReader, reader("00:11:22:33:44:66", "Caisse 2")).getResult());
    }

    @Test
    public void aNamelessBondedDeviceDoesNotHideTheReaderAskedFor() {
        BluetoothDevice reader = inRange("00:11:22:33:44:04", "NEP-0004");
        // LinkedHashSet keeps the nameless device first, so the search must get past a null name.
        // Asking for nep-0004 in lower case still finds NEP-0004.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:03"), reader)));
        assertEquals(reader, BluetoothDeviceFinder.findBondedReaderDevice(NepLogger.instance, "nep-0004"));
    }

    private BluetoothDevice discover(BluetoothDeviceFinder finder, BluetoothDevice... inRange) throws Exception {
        // discoverDevice blocks until discovery ends, so it runs on its own thread while this
        // thread plays the radio and idles the main looper.
        FutureTask<BluetoothDevice> discovery = new FutureTask<>(() -> finder.discoverDevice(NepLogger.instance, app, null));
        new Thread(discovery).start();
        radio(discovery::isDone, inRange);
        return discovery.get();
    }

    @Test
    public void aDiscoveryThatFindsNoReaderGivesNoDevice() throws Exception {
        BluetoothDeviceFinder finder = new BluetoothDeviceFinder();
        assertNull(discover(finder, inRange("00:11:22:33:44:01", "Phone")));
        BluetoothDevice reader = inRange("00:11:22:33:44:05", "NEP-0005");
        assertEquals(reader, discover(finder, reader));
        // the same finder, asked again, forgets the reader found before
        assertNull(discover(finder, inRange("00:11:22:33:44:01", "Phone")));
    }
}

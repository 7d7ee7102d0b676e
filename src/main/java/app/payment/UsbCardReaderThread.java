/*
 * Implements Transport over a USB-attached card reader. open() picks a device, gets Android USB
 * permission, then starts this thread and waits for it to connect. run() connects on request and
 * polls the client, appending each received chunk to a shared byte buffer that receive(),
 * hasData() and discard() drain under bufferLock. send() writes straight to the client and reopens
 * the link once if a write throws. Volatile flags carry the connection state between the opener
 * and run(), and a static instance field tracks the newest object.
 */
package app.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import device.usb.CommException;
import device.usb.PaxDeviceScanner;
import ui.DisplayMessage;
import ui.MessageType;
import model.ConnectionKind;
import device.usb.UsbPaxClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Card reader transport over USB; a background thread fills the receive buffer.
 */
public final class UsbCardReaderThread extends Thread implements Transport {
    /**
     * The same action string builds the IntentFilter and the broadcast PendingIntent in
     * openUsbConnection(), so the permission reply reaches the registered receiver only while the
     * two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.sylavex.mpos.USB_PERMISSION";

    /**
     * Newest constructed thread; close() clears it only when called on that same object.
     */
    private static UsbCardReaderThread instance;

    private UsbPaxClient client = null;
    private UsbPaxClient.UsbDeviceEntry selectedDevice = null;

    /**
     * Connection handshake: the opener sets connectRequested and run() clears it. run() sets
     * connected when the link comes up and sets connectFailed at the end of every attempt.
     * Volatile, as they are written and polled by different threads.
     */
    private volatile boolean connectRequested = false;
    private volatile boolean connected = false;
    private volatile boolean connectFailed = false;


    /**
     * Both are replaced on each openUsbConnection() call, and requestPermission() waits on the
     * receiver object as its monitor.
     */
    private static PendingIntent permissionIntent;
    private static BroadcastReceiver permissionReceiver;

    /**
     * Returns whether the app holds permission for device, asking the user first when it does not.
     * Both paths unregister permissionReceiver, so it must be registered before each call, as
     * openUsbConnection() does; Android throws IllegalArgumentException when an unregistered
     * receiver is unregistered.
     */
    private static boolean requestPermission(UsbDevice device) {

        UsbManager usbManager = (UsbManager) NepLibrary.appContext.getSystemService(Context.USB_SERVICE);
        boolean ret = usbManager.hasPermission(device);
        if (ret) {
            NepLogger.instance.info("[USB PAX THREAD] permission already granted for USB device: " + device);
            // no answer will come, so the receiver registered for it is dropped at once
            NepLibrary.appContext.unregisterReceiver(permissionReceiver);
        }
        else {
            NepLogger.instance.info("[USB PAX THREAD] requesting permission for USB device: " + device);

            // the permission receiver wakes this wait once the user has answered
            synchronized (permissionReceiver) {
                // The request is issued while this thread holds the receiver's monitor, and
                // notify() needs that same monitor, so a reply cannot be signalled before wait()
                // releases it.
                usbManager.requestPermission(device, permissionIntent);
                try {
                    // Waits with no time limit; an interrupt ends the wait quietly, and the
                    // permission is then read again below.
                    permissionReceiver.wait();
                } catch (InterruptedException e) {
                }
            }
            NepLibrary.appContext.unregisterReceiver(permissionReceiver);

            // The result comes from UsbManager rather than from the broadcast, so a refusal and an
            // interrupted wait both give false.
            ret = usbManager.hasPermission(device);
        }

        return ret;
    }

    /**
     * Runs on the caller's thread and blocks until run() reports the outcome. It picks a device,
     * attaches the client, registers the receiver, gets permission, then passes the connect to
     * run() through the flags. Returns true only when connected is set; any other path, including
     * an exception, returns false.
     */
    private boolean openUsbConnection() {

        NepLogger.instance.info("[USB PAX THREAD] Init USB connection...");
        try {
            client = PaxDeviceScanner.getInstance(NepLibrary.appContext).getClient();

            UsbPaxClient.UsbDeviceEntry udevSelected = null;
            ArrayList<UsbPaxClient.UsbDeviceEntry> udevs = client.listDevices();
            if (NepLogger.instance.isLoggable(Level.INFO)) {
                NepLogger.instance.info("[USB PAX THREAD] getUSBDevice() + dev count = " + udevs.size());
            }
            // With no device listed, udevSelected stays null and the method returns false without
            // asking for permission.
            if (udevs.size() != 0) {

                for (UsbPaxClient.UsbDeviceEntry entry : udevs) {
                    if (NepLogger.instance.isLoggable(Level.INFO)) {
                        NepLogger.instance.info("[USB PAX THREAD] dName: " + entry.getDevice().getDeviceName());
                        NepLogger.instance.info("[USB PAX THREAD] vid: " + entry.getDevice().getVendorId());
                        NepLogger.instance.info("[USB PAX THREAD] pid: " + entry.getDevice().getProductId());

                        List<UsbInterface> iFace = entry.getInterfaces();
                        NepLogger.instance.info("interface num = " + iFace.size());
                        for (UsbInterface usbInterface : iFace) {
                            NepLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
                            NepLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
                            NepLogger.instance.info("[USB PAX THREAD] usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
                        }
                    }

                    UsbDevice usbDevice = entry.getDevice();

                    // a known reader model is taken at once, otherwise the first supported device is kept
                    if (usbDevice.getProductName() != null &&
                            (usbDevice.getProductName().toUpperCase().contentEquals("S300")
                            || usbDevice.getProductName().toUpperCase().contentEquals("Q30")
                            || usbDevice.getProductName().toUpperCase().contentEquals("Q25")
                            )) {
                        // Names are compared upper-cased, so "q30" also matches. Example: for
                        // [unsupported A, supported B, "s300" C], B is kept first, then C replaces
                        // it and the loop stops, giving C.
                        udevSelected = entry;
                        break;
                    }
                    if (udevSelected == null && entry.isSupported()) {
                        udevSelected = entry;
                    }
                }
            }
            selectedDevice = udevSelected;
            if (selectedDevice != null) {
                // attach to device
                client.setDevice(selectedDevice.getDevice(), null, 0);
            }
            else {
                return false;
            }

            DisplayMessage permissionMessage = new DisplayMessage(MessageType.MESSAGE, "Vérification autorisation de connexion USB...", ConnectionKind.POSMATE_CONNECTION);
            NepLibrary.messageListener.postUIRequest(permissionMessage);

            // A fresh receiver and PendingIntent are made on each call because requestPermission()
            // unregisters the receiver on both of its paths.
            permissionReceiver = new UsbPermissionReceiver(this);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            NepLibrary.appContext.registerReceiver(permissionReceiver, filter);
            permissionIntent = PendingIntent.getBroadcast(NepLibrary.appContext, 0, new Intent(ACTION_USB_PERMISSION), 0);


            if (requestPermission(selectedDevice.getDevice())) {
                DisplayMessage connectingMessage = new DisplayMessage(MessageType.MESSAGE, "Connexion au lecteur via USB...", ConnectionKind.POSMATE_CONNECTION);
                NepLibrary.messageListener.postUIRequest(connectingMessage);
                NepLogger.instance.warning("[USB PAX THREAD] initUSBCardReaderClient() Start thread");
                try {
                    // open() already cleared connected through closeConnections(), and
                    // connectFailed is cleared here before the request is raised, so the wait
                    // below ends only on this attempt's outcome.
                    connectFailed = false;
                    connectRequested = true;
                    // A thread that is already running picks up the request within about 100 ms in
                    // run()'s idle loop.
                    if (!this.isAlive()) {
                        this.start();
                    }
                } catch (Exception e) {
                    NepLogger.instance.severe("[USB PAX THREAD] initUSBCardReaderClient() " + e);
                    // this thread has ended and cannot start again, so the attempt fails
                    connectFailed = true;
                }

                // There is no time limit. The wait ends only when run() sets connected or
                // connectFailed, or a failed start sets connectFailed, checked every 100 ms.
                while (!connected && !connectFailed ) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // run() sets connectFailed at the end of every attempt, even a successful one, so
                // connected alone decides the result.
                if (connected) {
                    return true;
                }
                else {
                    // Connect failed
                    DisplayMessage failedMessage = new DisplayMessage(MessageType.MESSAGE, "Echec de la connexion USB", ConnectionKind.POSMATE_CONNECTION);
                    NepLibrary.messageListener.postUIRequest(failedMessage);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                DisplayMessage refusedMessage = new DisplayMessage(MessageType.MESSAGE, "Connexion USB non autorisée", ConnectionKind.POSMATE_CONNECTION);
                NepLibrary.messageListener.postUIRequest(refusedMessage);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            NepLogger.instance.severe("[USB PAX THREAD] >> Exception: " + ex);
        }
        return false;
    }


    /**
     * Drops all buffered bytes, disconnects the client and clears connected. Clearing connected
     * also ends run()'s receive loop, which then goes back to waiting for a new request on the
     * same thread.
     */
    private synchronized void closeConnections() {

        if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("[USB PAX THREAD] Closing Connections...");
        }
        try {
            // The indices are reset under bufferLock, so an append in run() or a concurrent read
            // never sees half-reset positions.
            bufferLock.lock();
            writePos = 0;
            readPos = 0;
        } finally {
            bufferLock.unlock();
        }

        if (client != null) {
            if (NepLogger.instance.isLoggable(Level.INFO)) {
                NepLogger.instance.info("[USB PAX THREAD] Closing socket...");
            }
            try {
                client.disconnect();
            } catch (CommException e) {
                e.printStackTrace();
            }
        }

        connected = false;
    }

    /**
     * Sends the first nbToSend bytes of data. On a send error, including a null client, it calls
     * open(null), which reconnects and blocks until run() reports, then tries once more. Returns
     * -1 if the reopen or the second send fails, otherwise nbToSend.
     */
    @Override
    public final int send(byte[] data, int nbToSend) {
        byte[] dataSend;
        // Example: for 64 bytes of data and nbToSend 10, a 10-byte copy is sent; a count above
        // data.length makes copyOfRange pad the copy with zero bytes.
        if (nbToSend != data.length) {
            dataSend = Arrays.copyOfRange(data, 0, nbToSend);
        }
        else {
            dataSend = data;
        }
        try {
            client.send(dataSend);
        }
        catch (Exception e) {
            NepLogger.instance.severe("[USB PAX THREAD] send() " + e);
            int retry = open(null);
            if (retry <= 0) {
                return -1;
            }
            else {
                try {
                    client.send(dataSend);
                } catch (Exception e2) {
                    NepLogger.instance.severe("[USB PAX THREAD] send() second attempt " + e2);
                    return -1;
                }
            }
        }
        if (NepLogger.instance.isLoggable(Level.FINE)) {
            NepLogger.instance.fine("[USB PAX THREAD] " + Crc16.formatFrame(1, data, 0, nbToSend));
        }
        else if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("[USB PAX THREAD] send() bytes sent :" + nbToSend);
        }

        return nbToSend;
    }


    /**
     * Linear receive buffer: run() appends at writePos and readers advance readPos. Both return to
     * 0 only when a read empties the buffer, or on discard() or closeConnections(). A chunk that
     * would pass byte 32000 makes System.arraycopy throw before it copies; run() logs this, drops
     * the chunk and pauses a second.
     */
    private final byte[] buffer = new byte[32000];
    private int readPos = 0;
    private int writePos = 0;

    private final ReentrantLock bufferLock = new ReentrantLock();

    /**
     * Creates the thread and interrupts the one created before it.
     */
    public UsbCardReaderThread() {
        // run() tests isInterrupted() in both of its loops, and that is how the older thread is
        // told to stop.
        if (instance != null) {
            instance.interrupt();
        }
        instance = this;
    }


    @Override
    public final int close() {

        // instance is cleared only while it still points at this object, so closing an older
        // thread does not lose track of the newer one.
        if (this == instance) {
            instance = null;
        }
        else {
            NepLogger.instance.severe("[USB PAX THREAD] close() not the good one");
        }

        closeConnections();

        try {
            this.interrupt();
        } catch (Exception e) {
            NepLogger.instance.severe("[USB PAX THREAD] close() " + e);
        }

        return 1;
    }


    @Override
    public final int open(String conf) {
        // Drops any earlier link and buffered bytes before the new attempt; returns 1 on success
        // and -1 on failure.
        closeConnections();
        if (openUsbConnection()) {
            return 1;
        }
        else {
            return -1;
        }
    }


    @Override
    public final void flush() {
    }

    /**
     * Copies at most nb buffered bytes into buff from offset and returns how many, or 0 when
     * nothing arrived before the timeout. Example: with 5 bytes buffered and nb 8, 5 are copied
     * and both positions reset to 0; with 12 buffered, 8 are copied and 4 remain.
     */
    @Override
    public final int receive(byte[] buff, int offset, int nb, int timeoutMs, boolean waitForSynchro) {
        long start = System.currentTimeMillis();
        do {
            try {
                bufferLock.lock();
                if ((writePos - readPos) > 0) {
                    if (nb >= (writePos - readPos)) {
                        nb = (writePos - readPos);
                    }
                    System.arraycopy(buffer, readPos, buff, offset, nb);
                    readPos += nb;
                    // Writes never wrap, so resetting the indices once the buffer is drained is
                    // what frees space for later appends.
                    if (readPos == writePos) {
                        readPos = 0;
                        writePos = 0;
                    }
                    return nb;
                }
            } finally {
                bufferLock.unlock();
            }

            if (timeoutMs > 0) {
                Crc16.sleep(1);
            }
        } while (!Crc16.isTimedOut(start, timeoutMs));
        return 0;
    }


    /**
     * Drops all unread bytes, logging how many when WARNING is enabled, and always returns 0.
     */
    @Override
    public final int discard() {
        try {
            bufferLock.lock();
            if ((writePos - readPos) > 0) {
                if (NepLogger.instance.isLoggable(Level.WARNING)) {
                    NepLogger.instance.warning("[USB PAX THREAD] trash() " + (writePos - readPos));
                }
            }
            writePos = 0;
            readPos = 0;
        } finally {
            bufferLock.unlock();
        }
        return 0;
    }


    /**
     * Polls like receive() but leaves the bytes in place, returning true once any byte is unread.
     */
    @Override
    public final boolean hasData(int waitTimeMs) {
        long start = System.currentTimeMillis();
        do {
            try {
                bufferLock.lock();
                if ((writePos - readPos) > 0) {
                    return true;
                }
            } catch (Exception e) {
                NepLogger.instance.severe("[USB PAX THREAD] wait() available error..." + e);
            } finally {
                bufferLock.unlock();
            }

            if (waitTimeMs > 0) {
                Crc16.sleep(1);
            }
        } while (!Crc16.isTimedOut(start, waitTimeMs));
        return false;
    }


    /**
     * One thread serves every later connect request. While idle it polls connectRequested every
     * 100 ms. On a request it connects the client, then copies each received chunk into buffer
     * until it is interrupted or closeConnections() clears connected.
     */
    @Override
    public final void run() {

        if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("[USB PAX THREAD] **************** RUN START ***********************");
        }
        connectFailed = false;
        connected = false;
        if (selectedDevice == null) {
            connectFailed = true;
            return;
        }
        try {
            while (!this.isInterrupted()) {
                if (!connectRequested) {
                    Thread.sleep(100);
                }
                else {
                    // The request is cleared before connecting, so a request raised during this
                    // attempt is kept for a later one.
                    connectRequested = false;
                    connected  = false;
                    connectFailed = false;

                    client.setDevice(selectedDevice.getDevice(), null, 0);

                    try {
                        if (NepLogger.instance.isLoggable(Level.INFO)) {
                            NepLogger.instance.info("[USB PAX THREAD] Trying to connect");
                        }
                        client.connect();

                        if (NepLogger.instance.isLoggable(Level.INFO)) {
                            NepLogger.instance.info("[USB PAX THREAD] Connect OK");
                        }
                        connected = true;
                    }
                    catch (Exception e) {
                        if (NepLogger.instance.isLoggable(Level.SEVERE)) {
                            NepLogger.instance.severe("[USB PAX THREAD] Connection :" + e);
                        }
                    }
                    // the attempt is over, whatever its result
                    connectFailed = true;

                    if (connected) {
                        client.setTimeout(500);

                        // When this loop ends because connected was cleared, the thread returns to
                        // the idle wait above instead of ending.
                        while (!this.isInterrupted() && connected) {
                            try {
                                byte[] received = client.receive();
                                if (received != null && received.length > 0) {
                                    if (NepLogger.instance.isLoggable(Level.FINE)) {
                                        NepLogger.instance.fine(Crc16.formatFrame(0, received, 0, received.length));
                                    }
                                    else if (NepLogger.instance.isLoggable(Level.INFO)) {
                                        NepLogger.instance.info ("recv() bytes received :" + received.length);
                                    }

                                    try {
                                        bufferLock.lock();
                                        System.arraycopy(received, 0, buffer, writePos, received.length);
                                        writePos += received.length;
                                    } finally {
                                        bufferLock.unlock();
                                    }
                                }
                                else {
                                    Crc16.sleep(10);
                                }
                            }
                            catch (Exception e) {
                                NepLogger.instance.severe("[USB PAX THREAD] >> Exception: " + e);
                                Crc16.sleep(1000);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            if (NepLogger.instance.isLoggable(Level.SEVERE)) {
                NepLogger.instance.severe("[USB PAX THREAD] >> Exception: " + e);
                e.printStackTrace();
            }
        }

        // Clears the buffer, disconnects, and drops the client and device that openUsbConnection()
        // set.
        closeConnections();
        client = null;
        selectedDevice = null;

        if (NepLogger.instance.isLoggable(Level.INFO)) {
            NepLogger.instance.info("[USB PAX THREAD] **************** RUN END ***********************");
        }
    }
}

/*
 * Exchanges bytes with a payment terminal over USB bulk endpoints, with this object's own thread
 * buffering everything it receives. open drops any old link, locates the device, gets the user's
 * permission and starts run(). run opens the device, picks the interface and endpoints by terminal
 * type, claims the interface, then keeps appending bulk reads to tenReception. receive, hasData
 * and discard consume that shared buffer under lockTenReception, while send writes straight to the
 * OUT endpoint. Only the newest instance is kept in activeInstance, and a new one interrupts the
 * previous reader thread.
 */
package app.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import model.ConnectionKind;
import ui.DisplayMessage;
import ui.MessageType;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public final class UsbTransport extends Thread implements Transport {

    /**
     * The newest transport; close clears it only when it still points to the closing object.
     */
    private static UsbTransport activeInstance = null;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;

    /**
     * Opened by run(); null tells run to open the device, and closeConnections closes and nulls
     * it.
     */
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint usbEndPointIn = null;
    // volatile: run() writes them and initConnection polls them from another thread
    private volatile boolean connected = false;
    /**
     * Set by run after each open attempt, or by a failed start; initConnection stops waiting once
     * this or connected is true.
     */
    private volatile boolean connectAttempted = false;

    /**
     * Static and shared by all instances; each initConnection call replaces both before asking for
     * permission.
     */
    private static PendingIntent permissionIntent;  // dispatch mechanism for sending intents
    private static BroadcastReceiver usbPermissionReceiver; // receives usb permission intents

    private UsbEndpoint usbEndPointOut = null;
    /**
     * Holds each bulk read before its bytes are appended to tenReception.
     */
    private final byte[] transferBuffer = new byte[32000];
    /**
     * Unread bytes are tenReception[indexBegin, indexEnd); both indexes return to 0 when receive
     * drains the buffer, on discard and on closeConnections.
     */
    private final byte[] tenReception = new byte[32000];
    private int indexBegin = 0;
    private int indexEnd = 0;
    /**
     * Guards tenReception and both indexes between the reader thread and callers of receive,
     * hasData and discard.
     */
    private final ReentrantLock lockTenReception = new ReentrantLock();

    public UsbTransport() {
        // Interrupting the previous instance makes its reader loop stop, so only this transport
        // keeps reading from the device.
        if (activeInstance != null) {
            activeInstance.interrupt();
        }
        activeInstance = this;
    }

    /**
     * Returns whether the app holds permission for the device. When none is held yet, it asks the
     * system and blocks until UsbPermissionReceiver calls notify, then checks again. Both paths
     * unregister usbPermissionReceiver, so initConnection must register it first.
     */
    private static boolean requestPermission(UsbDevice usbDevice) {

        UsbManager usbManager = (UsbManager) NepLibrary.appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(usbDevice)) {
            NepLogger.instance.info("permission already granted for USB device: " + usbDevice);
            // no answer will come, so the receiver registered for it is dropped at once
            NepLibrary.appContext.unregisterReceiver(UsbTransport.usbPermissionReceiver);
            return true;
        } else {
            NepLogger.instance.info("requesting permission for USB device: " + usbDevice);
            // The request is made while holding the receiver's monitor, so its notify cannot come
            // before wait starts; wait releases the monitor meanwhile.
            synchronized (UsbTransport.usbPermissionReceiver) {
                usbManager.requestPermission(usbDevice, UsbTransport.permissionIntent);
                try {
                    // wait until the receiver reports the user's answer
                    UsbTransport.usbPermissionReceiver.wait();
                } catch (InterruptedException e) {
                    // the permission is checked below anyway
                }
            }
            // Reached once the wait ends, whether by notify or by an interrupt.
            NepLibrary.appContext.unregisterReceiver(UsbTransport.usbPermissionReceiver);
            return (usbManager.hasPermission(usbDevice));
        }
    }

    /**
     * Returns true only when run() has claimed an interface. It locates the device, throws for
     * terminal types C and D, registers the receiver and pending intent, gets permission, starts
     * the reader thread and waits for the outcome. With no device found it returns false without a
     * message. A refused permission or a failed link posts a message and pauses one second first.
     */
    private boolean initConnection() {

        boolean rc = false;

        NepLogger.instance.info("Init USB connection...");

        usbManager = (UsbManager) NepLibrary.appContext.getSystemService(Context.USB_SERVICE);

        usbDevice = UsbDeviceLocator.findQ20Terminal(usbManager, NepLogger.instance);

        if (usbDevice != null) {
            // This RuntimeException is not caught here and propagates out of open.
            if (UsbDeviceLocator.isTerminalTypeC(usbDevice) || UsbDeviceLocator.isTerminalTypeD(usbDevice)) {
                throw new RuntimeException("USB_PAX");
            }

            DisplayMessage permissionMessage = new DisplayMessage(MessageType.MESSAGE, "Vérification autorisation de connexion USB...", ConnectionKind.POSMATE_CONNECTION);
            NepLibrary.messageListener.postUIRequest(permissionMessage);

            usbPermissionReceiver = new UsbPermissionReceiver(this);
            IntentFilter filter = new IntentFilter(UsbPermissionReceiver.ACTION_USB_PERMISSION);
            NepLibrary.appContext.registerReceiver(usbPermissionReceiver, filter);
            permissionIntent = PendingIntent.getBroadcast(NepLibrary.appContext, 0, new Intent(UsbPermissionReceiver.ACTION_USB_PERMISSION), 0);

            if (UsbTransport.requestPermission(usbDevice)) {

                DisplayMessage connectingMessage = new DisplayMessage(MessageType.MESSAGE, "Connexion au lecteur via USB...", ConnectionKind.POSMATE_CONNECTION);
                NepLibrary.messageListener.postUIRequest(connectingMessage);

                try {

                    NepLogger.instance.warning("initUSBCardReaderClient() Start thread");
                    // Cleared first so the wait below follows this attempt and not a flag left
                    // from an earlier one.
                    connectAttempted = false;
                    // A Thread starts only once; an ended thread makes start throw, which the
                    // catch below turns into a failed attempt.
                    if (!isAlive()) {
                        this.start();
                    }
                } catch (Exception e) {
                    NepLogger.instance.severe("initUSBCardReaderClient() " + e);
                    // this thread has ended and cannot start again: no link, and the attempt is over
                    connected = false;
                    connectAttempted = true;
                }
                // Polls every 500 ms until run() or a failed start reports the result of the attempt.
                while (!connected && !connectAttempted) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (connected) {
                    rc = true;
                } else {
                    DisplayMessage message = new DisplayMessage(MessageType.MESSAGE, "Echec de la connexion USB", ConnectionKind.POSMATE_CONNECTION);
                    NepLibrary.messageListener.postUIRequest(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                DisplayMessage message = new DisplayMessage(MessageType.MESSAGE, "Connexion USB non autorisée", ConnectionKind.POSMATE_CONNECTION);
                NepLibrary.messageListener.postUIRequest(message);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return rc;
    }

    /**
     * Empties the receive buffer under the lock, then closes the device connection. It is
     * synchronized, so a second concurrent call finds the connection already null.
     */
    private synchronized void closeConnections() {

        if (NepLogger.instance.isLoggable(Level.ALL)) {
            NepLogger.instance.info("[USB THREAD] Closing Connections...");
        }
        try {
            lockTenReception.lock();
            indexBegin = 0;
            indexEnd = 0;
        } finally {
            lockTenReception.unlock();
        }
        if (usbDeviceConnection != null) {
            if (NepLogger.instance.isLoggable(Level.ALL)) {
                NepLogger.instance.info("[USB THREAD] Closing socket...");
            }
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }

    /**
     * Sends dataToSend[0, len) in as many bulk transfers as it takes, each with a timeout of 500
     * ms plus 1 ms per ten bytes left; e.g. 1000 bytes left give 600 ms. Returns len when
     * everything went out; otherwise it returns the last transfer's 0 or negative result, even
     * after earlier chunks were sent.
     */
    @Override
    public int send(byte[] dataToSend, int len) {

        int rc = 0;
        for (int lgSend = 0; ; ) {

            int n = usbDeviceConnection.bulkTransfer(usbEndPointOut, dataToSend, lgSend, len - lgSend, 500 + (len - lgSend) / 10);
            if (n > 0) {
                // 1 = sent data in the dump
                if (NepLogger.instance.isLoggable(Level.FINE)) {
                    NepLogger.instance.fine(Crc16.formatFrame(1, dataToSend, lgSend, n));
                } else if (NepLogger.instance.isLoggable(Level.INFO)) {
                    NepLogger.instance.info("send() bytes sent :" + n);
                }
                lgSend += n;
                rc = lgSend;
            }
            if (lgSend == len) {
                rc = len;
                break;
            }
            if (n <= 0) {
                rc = n;
                break;
            }

        }
        return rc;
    }

    /**
     * Clears activeInstance only when it is this object, closes the connection and interrupts the
     * reader thread so run() ends. It returns 1 on every path.
     */
    @Override
    public int close() {

        if (this == activeInstance) {
            activeInstance = null;
        } else {
            NepLogger.instance.severe("close() not the good one");
        }
        closeConnections();
        try {
            this.interrupt();
        } catch (Exception e) {
            NepLogger.instance.severe("close() " + e);
        }
        return 1;
    }

    /**
     * eftAddress is not read, because the device is found by USB lookup. Old connection state and
     * buffered bytes are dropped first. initConnection's RuntimeException for C and D terminals
     * passes through uncaught.
     */
    @Override
    public int open(String eftAddress) {

        closeConnections();
        if (initConnection()) {
            return 1;

        } else {
            return -1;
        }
    }

    @Override
    public void flush() {

    }

    /**
     * Copies up to len buffered bytes into buffer at index and returns how many. Once any bytes
     * are there it returns at once, so a reply may need several calls. With nothing buffered it
     * polls and returns 0 when Crc16.isTimedOut reports timeoutms elapsed; stopIfNak is not used.
     */
    @Override
    public int receive(byte[] buffer, int index, int len, int timeoutms, boolean stopIfNak) {

        int lenToRead = 0;
        long startTime = System.currentTimeMillis();

        while (true) {

            int lenAvailable = 0;

            // lock the acccess for the read and write
            try {
                lockTenReception.lock();

                // read between [indexBegin, indexEnd] if data
                if ((lenAvailable = indexEnd - indexBegin) > 0) {

                    // Example: indexBegin 10, indexEnd 50 and len 16 copy 16 bytes and leave
                    // indexBegin at 26; a len of 64 takes all 40.
                    lenToRead = (len < (lenAvailable = indexEnd - indexBegin)) ? len : lenAvailable;
                    System.arraycopy(tenReception, indexBegin, buffer, index, lenToRead);

                    // we shift by lenToRead the indexBegin
                    indexBegin += lenToRead;

                    // if indexBegin == indexEnd then buffer empty
                    if (indexBegin == indexEnd) {
                        // run caps each read at the space after indexEnd, so resetting both to 0
                        // restores the full 32000 bytes.
                        indexBegin = indexEnd = 0;
                    }
                    break;
                }
            } finally {
                lockTenReception.unlock();
            }

            // exit if timeout
            if (timeoutms > 0) {
                // It sleeps 1 ms between checks only for a positive timeout; with 0 it rechecks
                // without pausing.
                Crc16.sleep(1);
            }
            if (Crc16.isTimedOut(startTime, timeoutms)) {
                return 0;
            }
        }

        return lenToRead;
    }

    /**
     * Drops every unread byte, logging their count at WARNING, and always returns 0.
     */
    @Override
    public int discard() {

        try {
            lockTenReception.lock();
            if (((indexEnd - indexBegin) > 0) && NepLogger.instance.isLoggable(Level.WARNING)) {
                NepLogger.instance.warning("[USB THREAD] trash() " + (indexEnd - indexBegin));
            }
            indexBegin = indexEnd = 0;
        } finally {
            lockTenReception.unlock();
        }

        return 0;
    }

    @Override
    public boolean hasData(int timeoutms) {

        // Polls the buffered byte count, taken under the lock, until bytes are there or timeoutms
        // has passed.
        long startTime = System.currentTimeMillis();
        int available;
        do {
            try {
                lockTenReception.lock();
                try {
                    available = indexEnd - indexBegin;
                } finally {
                    lockTenReception.unlock();
                }
            } catch (Exception e) {
                NepLogger.instance.severe("wait() available error..." + e);
                return false;
            }

            // As in receive, the 1 ms pause is skipped when timeoutms is not positive.
            if (available <= 0 && timeoutms > 0) {
                Crc16.sleep(1);
            }
        } while (available <= 0 && !Crc16.isTimedOut(startTime, timeoutms));

        return available > 0;
    }

    /**
     * Reader thread body. While not interrupted, it opens the device whenever usbDeviceConnection
     * is null, selects the endpoints, claims the interface and sets connectAttempted. If no link
     * results, it interrupts itself. While connected, it reads bulk transfers with a 500 ms
     * timeout and appends the bytes to tenReception under the lock. An exception ends the loops,
     * and closeConnections runs once they exit.
     */
    @Override
    public void run() {

        int n = 0;

        if (NepLogger.instance.isLoggable(Level.ALL)) {
            NepLogger.instance.info("[USBClient] >> [USB THREAD] **************** RUN START ***********************");
        }
        // init var
        connectAttempted = false;
        connected = false;
        try {
            while (!isInterrupted()) {

                if (usbDeviceConnection == null) {

                    connected = false;
                    connectAttempted = false;
                    // On a null result no endpoints are set, connected stays false and the thread
                    // stops itself below.
                    if ((usbDeviceConnection = usbManager.openDevice(usbDevice)) != null) {

                        UsbInterface usbInterfaceToUse = null;
                        usbEndPointOut = null;
                        usbEndPointIn = null;

                        // we get the interface to use
                        // Interface index and endpoint order depend on the terminal type. For A
                        // and the listed ids, endpoint 0 is OUT; for B, endpoint 0 is IN; for C
                        // and D, the direction of endpoint 0 decides.
                        if ((UsbDeviceLocator.isTerminalTypeA(this.usbDevice) || ((this.usbDevice.getVendorId() == 0x5E0 || this.usbDevice.getVendorId() == 0x2873) && (this.usbDevice.getProductId() == 0x1200 || this.usbDevice.getProductId() == 0x3031))) && this.usbDevice.getInterfaceCount() > 1) {
                            // Interface 1 on Terminal A and on the listed vendor/product ids
                            usbInterfaceToUse = this.usbDevice.getInterface(1);
                            if (usbInterfaceToUse.getEndpointCount() > 1) {
                                usbEndPointOut = usbInterfaceToUse.getEndpoint(0);
                                usbEndPointIn = usbInterfaceToUse.getEndpoint(1);
                            }
                        } else if (UsbDeviceLocator.isTerminalTypeB(this.usbDevice) && this.usbDevice.getInterfaceCount() > 3) {
                            // Interface 3 on Terminal B
                            usbInterfaceToUse = this.usbDevice.getInterface(3);
                            if (usbInterfaceToUse.getEndpointCount() > 1) {
                                usbEndPointIn = usbInterfaceToUse.getEndpoint(0);
                                usbEndPointOut = usbInterfaceToUse.getEndpoint(1);
                            }
                        } else if (UsbDeviceLocator.isTerminalTypeC(this.usbDevice) && this.usbDevice.getInterfaceCount() > 2) {
                            // Interface 2 on Terminal C
                            usbInterfaceToUse = this.usbDevice.getInterface(2);
                            if (usbInterfaceToUse.getEndpointCount() > 1) {
                                UsbEndpoint epx = usbInterfaceToUse.getEndpoint(0);
                                if (epx.getDirection() == UsbConstants.USB_DIR_IN) {
                                    usbEndPointIn = epx;
                                    usbEndPointOut = usbInterfaceToUse.getEndpoint(1);
                                } else if (epx.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    usbEndPointOut = epx;
                                    usbEndPointIn = usbInterfaceToUse.getEndpoint(1);
                                }
                            }
                        } else if (UsbDeviceLocator.isTerminalTypeD(this.usbDevice) && this.usbDevice.getInterfaceCount() > 0) {
                            // Interface 0 on Terminal D
                            usbInterfaceToUse = this.usbDevice.getInterface(0);
                            if (usbInterfaceToUse.getEndpointCount() > 1) {
                                UsbEndpoint epx = usbInterfaceToUse.getEndpoint(0);
                                if (epx.getDirection() == UsbConstants.USB_DIR_IN) {
                                    usbEndPointIn = epx;
                                    usbEndPointOut = usbInterfaceToUse.getEndpoint(1);
                                } else if (epx.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    usbEndPointOut = epx;
                                    usbEndPointIn = usbInterfaceToUse.getEndpoint(1);
                                }
                            }
                        }

                        // if we have one end point out and one end point in
                        if (usbEndPointOut != null && usbEndPointIn != null) {
                            // Passing true lets Android detach a kernel driver that holds the
                            // interface.
                            if (usbDeviceConnection.claimInterface(usbInterfaceToUse, true)) {
                                connected = true;
                            }
                        }

                    }

                    // Set after connected, so initConnection sees the final result once its wait
                    // loop ends.
                    connectAttempted = true;

                    if (!connected) {

                        // A self-interrupt ends both loops, so a failed open ends the thread
                        // instead of retrying.
                        interrupt();
                    }
                }
                while (!isInterrupted() && connected) {

                    // The read size is capped at the space left after indexEnd, so the append
                    // below stays within tenReception's 32000 bytes. A result of 0 or less, such
                    // as a 500 ms timeout, just loops again.
                    if ((n = usbDeviceConnection.bulkTransfer(usbEndPointIn, transferBuffer, 0, transferBuffer.length - indexEnd, 500)) > 0) {

                        // 0 = received data in the dump
                        if (NepLogger.instance.isLoggable(Level.FINE)) {
                            NepLogger.instance.fine(Crc16.formatFrame(0, transferBuffer, 0, n));
                        } else if (NepLogger.instance.isLoggable(Level.INFO)) {
                            NepLogger.instance.info("recv() bytes received :" + n);
                        }

                        // lock access to read / write tenReception
                        try {
                            lockTenReception.lock();
                            System.arraycopy(transferBuffer, 0, tenReception, indexEnd, n);
                            indexEnd += n;
                        } finally {
                            lockTenReception.unlock();
                        }
                    }
                }

            }

        } catch (Exception e) {
            if (NepLogger.instance.isLoggable(Level.SEVERE)) {
                NepLogger.instance.severe("[USB THREAD] >> Exception: " + e);
                e.printStackTrace();
            }
        }

        closeConnections();

        if (NepLogger.instance.isLoggable(Level.ALL)) {
            NepLogger.instance.info("[USB THREAD] **************** RUN END ***********************");
        }

    }
}

/*
 * Handles the USB permission broadcast. It logs whether access to the device in the intent was
 * granted or denied, then wakes the thread waiting on this receiver's monitor.
 * UsbTransport.requestPermission waits on this same object, so the notify inside
 * synchronized(this) is what releases it. Intents with any other action are ignored.
 */
package app.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** 
 * 
 * This class is use to listen of the broadcast message 
 * to get and check usb device instance
 */
final class UsbPermissionReceiver extends BroadcastReceiver {

    public static final String ACTION_USB_PERMISSION = "com.sylavex.mpos.USB_PERMISSION";

    UsbPermissionReceiver(Transport usbClient) {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_USB_PERMISSION)) {
            synchronized (this) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    NepLogger.instance.info("permission granted for USB device: " + usbDevice);
                } else {
                    NepLogger.instance.info("permission denied for USB device: " + usbDevice);
                }
                notify();
            }
        }
    }
}

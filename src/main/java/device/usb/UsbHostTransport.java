/*
 * Implements a USB host transport on Android's UsbManager, with two wire modes chosen per device:
 * raw bulk transfers, or framed commands. listDevices enumerates attached devices and marks the
 * recognised ones. setDevice stores the device, interface and endpoint type to use. connect then
 * requests permission, picks the interface by class, opens and claims it, finds the bulk
 * endpoints, and registers a detach receiver that calls disconnect. In framed mode, each command
 * carries a 4-byte header (sequence, type, 16-bit little-endian length, nibble-split checksum),
 * and the 4-bit sequence counter is shared by every command. send, receive and connect are
 * synchronized, while disconnect, which the detach receiver calls, is not.
 */
package device.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Holds at most one open connection at a time. The device and interface fields are written by
 * setDevice, connect, openDevice, findEndpoints and disconnect, and are read by every transfer
 * helper below.
 */
class UsbHostTransport extends BaseTransport implements UsbPaxClient {

	private static final String TAG = "CommUsbHost";

	private UsbManager usbManager = null;
	private UsbDevice device = null;
	private UsbInterface claimedInterface = null;
	private UsbInterface targetInterface = null;
	private UsbEndpoint endpointOut = null;
	private UsbEndpoint endpointIn = null;
	/**
	 * Both sizes stay -1 until findEndpoints fills them. bulkOut and bulkIn split transfers into
	 * pieces of these sizes, and bulkIn also divides by maxPacketIn.
	 */
	private int maxPacketIn = -1;
	private int maxPacketOut = -1;
	private UsbDeviceConnection connection = null;
	/**
	 * true selects the framed path in send and receive, and enables receiveZeroLengthPacket. The
	 * constructor sets it to true; setDevice recomputes it from the device type.
	 */
	private boolean paxProtocol = true;
	private boolean running = false;
	private boolean connected = false;

	/**
	 * Both buffer sizes are filled only by a successful readStatus. receivePax uses
	 * peerSendBufferSize as the number of bytes the device has waiting.
	 */
	private int peerSendBufferSize;
	private int peerRecvBufferSize;
	/**
	 * A 4-bit counter, advanced once per framed command and masked so it wraps from 15 to 0. It
	 * must fit the low nibble of header byte 0, because appendChecksum puts checksum bits in the
	 * high nibble.
	 */
	private byte sequence;
	/**
	 * connect passes this class/subclass/protocol triple to findInterface for the two TRADITIONAL
	 * device types. The paydroid triple below is used for the two PAYDROID types.
	 */
	private final int traditionalInterfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC;
	private final int interfaceSubclass = 0;
	private final int interfaceProtocol = 0;

	private final int paydroidInterfaceClass = UsbConstants.USB_CLASS_CDC_DATA;
	private final int paydroidInterfaceSubclass = 0;
	private final int paydroidInterfaceProtocol = 0;
	/**
	 * Endpoint type that findEndpoints matches on. setDevice sets it, and connect overwrites it
	 * with bulk for every recognised device type.
	 */
	private int endpointType;
	private final int bulkEndpointType = UsbConstants.USB_ENDPOINT_XFER_BULK;
	private Context context;

	public UsbHostTransport(Context context) {
		// The application context is kept so that registerReceiver and unregisterReceiver, called
		// in different methods, act on the same Context.
		this.context = context.getApplicationContext();
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		paxProtocol = true;
	}

	/**
	 * Closes any earlier connection and releases its interface before opening, so a repeated
	 * connect does not keep a second claim. It first claims without force, then retries with
	 * force, which lets Android detach a kernel driver bound to the interface. On a claim failure
	 * the new connection is closed and the method returns false, leaving connection null.
	 */
	private boolean openDevice() {
		if (null != connection) {
			if (null != claimedInterface) {
				connection.releaseInterface(claimedInterface);
				claimedInterface = null;
				UsbLog.info(TAG, "release intf\n");
			}
			connection.close();
			connection = null;
			UsbLog.info(TAG, "close device");
		}
		UsbDeviceConnection deviceConnection = usbManager
				.openDevice(device);
		if (null != deviceConnection) {
			boolean forceClaim = false;
			if (deviceConnection.claimInterface(targetInterface, forceClaim)) {
				UsbLog.info(TAG, "claim interface-false succeeded");
			} else {
				UsbLog.error(TAG, "claim interface-false failed, try claim interface-true");
				forceClaim = true;

				if (deviceConnection.claimInterface(targetInterface, forceClaim)) {
					UsbLog.info(TAG, "claim interface-true succeeded");
				} else {
					UsbLog.error(TAG, "claim interface-true failed");
					deviceConnection.close();
					return false;
				}
			}
			// connection and claimedInterface are set only after a successful claim, so
			// findEndpoints can rely on claimedInterface being non-null.
			connection = deviceConnection;
			claimedInterface = targetInterface;
			return true;
		} else {
			UsbLog.error(TAG, "open usb device failed");
			return false;
		}
	}

	/**
	 * Scans the claimed interface for endpoints of endpointType. The first OUT endpoint becomes
	 * endpointOut, and the first endpoint of that type that is not OUT becomes endpointIn. It
	 * succeeds when at least one of them is found. For example, an interface with only a bulk IN
	 * endpoint returns true with endpointOut null, and send then throws CommException(2).
	 */
	private boolean findEndpoints() {
		UsbLog.info(TAG, "findEndpoints");
		UsbEndpoint epOut = null;
		UsbEndpoint epIn = null;
		UsbLog.info(TAG, "endpoint count = " + claimedInterface.getEndpointCount());
		for (int i = 0; i < claimedInterface.getEndpointCount(); i++) {
			UsbEndpoint end_point = claimedInterface.getEndpoint(i);
			// The early exit applies only once both endpoints are set and at least two endpoints
			// have been examined.
			if ((epOut != null && epIn != null) && (i >= 2)) {
				// we found all endpoints we needed.
				break;
			}
			UsbLog.info(TAG, "############"+i+"###########");
			UsbLog.info(TAG, "ep type = " + end_point.getType());
			UsbLog.info(TAG, "ep direction = " + end_point.getDirection());
			UsbLog.info(TAG, "ep endpoint number = " + end_point.getEndpointNumber());
			UsbLog.info(TAG, "ep endpoint addr = " + end_point.getAddress());

			if (end_point.getType() == endpointType) {
				if (epOut == null && end_point.getDirection() == UsbConstants.USB_DIR_OUT) {
					UsbLog.info(TAG, "find epOut endpoints success : " + end_point.getAddress());
					epOut = end_point;
					maxPacketOut = end_point.getMaxPacketSize();
					UsbLog.info(TAG, "epOut endpoint getMaxPacketSize = " + maxPacketOut);
				} else if (epIn == null) {
					UsbLog.info(TAG, "find epIn endpoints success : " + end_point.getAddress());
					epIn = end_point;
					maxPacketIn = end_point.getMaxPacketSize();
					UsbLog.info(TAG, "epIn endpoint getMaxPacketSize = " + maxPacketIn);
				}
			}

		} // for i

		if (epOut == null && epIn == null) {
			UsbLog.error(TAG, "epOut & epIn Not found");
			return false;
		} else if (epOut != null && maxPacketOut == -1 || (epIn != null && maxPacketIn == -1)) {
			UsbLog.error(TAG, "epOut or epIn max size Not found");
			return false;
		} else {
			endpointOut = epOut;
			endpointIn = epIn;
			return true;
		}
	}

	/**
	 * In framed mode, performs one zero-length bulk IN read with a 10 ms timeout. This consumes
	 * the packet that terminates a transfer whose length is an exact multiple of maxPacketIn (see
	 * the end of bulkIn), so it does not appear as the result of the next read. The return value
	 * is only logged.
	 */
	private void receiveZeroLengthPacket() {
		if (paxProtocol) {
			UsbLog.debug(TAG, "@@@processZeroLenPack-need recv the zero-length packet");
			int buffferLen = 0;
			byte[] buffer = new byte[buffferLen];

			int timeout = 10;
			int ret = connection.bulkTransfer(endpointIn, buffer, buffferLen,
					timeout);
			UsbLog.debug(TAG, "@@@processZeroLenPack-ret=" + ret);
		}
	}

	/**
	 * Sends a 4-byte status request (type 2, length 0) and expects a 20-byte reply. It checks the
	 * reply's checksum, then sequence, then type 2, and reads two little-endian ints at offsets 12
	 * and 16. It makes up to three tries with the same sequence. It returns 0 on success;
	 * otherwise it returns the first error seen: -1 send failed, -2 reply not 20 bytes, -3
	 * checksum, -4 sequence, -5 type.
	 */
	private int readStatus(int timeout) {
		int ntrys = 3;
		int result = 0;
		byte[] buffer = new byte[65];
		++sequence;
		sequence &= 0x0F;
		for (int trys = 0; trys < ntrys; trys++) {
			// The header is rewritten on every try because appendChecksum ORs bits into bytes 0
			// and 1, and bulkIn overwrites the buffer with the reply.
			buffer[0] = sequence;
			buffer[1] = 0x02; // 0x02:status request
			buffer[2] = 0;
			buffer[3] = 0;
			appendChecksum(buffer);
			int dn = bulkOut(buffer, 4, timeout);
			if (dn != 4) {
				// the first error of all tries is the one reported
				if (result == 0) {
					result = -1;
				}
				UsbLog.error(TAG, "get status0 err:" + dn + " seq:" + sequence + "\n");
				continue;
			}
			dn = bulkIn(buffer, 20, timeout);
			if (dn != 20) {
				if (result == 0) {
					result = -2;
				}
				UsbLog.error(TAG, "get status1 err:" + dn + " seq:" + sequence + "\n");
				continue;
			}
			// On a match, verifyChecksum clears the checksum nibbles from bytes 0 and 1, which is
			// why the sequence and type comparisons come after it.
			if (verifyChecksum(buffer) != 0) {
				if (result == 0) {
					result = -3;
				}
				UsbLog.error(TAG, "status verfiy err seq:" + sequence + "\n");
				continue;
			}
			if (buffer[0] != sequence) {
				if (result == 0) {
					result = -4;
				}
				UsbLog.error(TAG, "status seq err:" + sequence + " "
						+ buffer[0] + "\n");
				continue;
			}
			if (buffer[1] != 0x02) {
				if (result == 0) {
					result = -5;
				}
				UsbLog.error(TAG, "status id err:" + buffer[1] + "\n");
				continue;
			}
			peerSendBufferSize = 0;
			peerRecvBufferSize = 0;
			// For example, bytes 12..15 of 0x00 0x02 0x00 0x00 give 512 bytes waiting on the
			// device side.
			peerSendBufferSize = ByteBuffer.wrap(buffer, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			peerRecvBufferSize = ByteBuffer.wrap(buffer, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			UsbLog.info(TAG, "peer device send buffer size:" + peerSendBufferSize);
			UsbLog.info(TAG, "peer device recv buffer size:" + peerRecvBufferSize);
			return 0;
		}

		return result;
	}

	/**
	 * Returns 0 at once if permission is already held. Otherwise it registers a receiver for a
	 * private action, asks UsbManager, blocks up to timeout ms, and unregisters. The result is 0
	 * only if the broadcast reported a grant with a device; a denial or a timeout leaves -1.
	 * Because the receiver is registered without a Handler, onReceive runs on the main thread, so
	 * an early wake-up only happens when this is called from another thread.
	 */
	private int requestPermission(UsbDevice mDevice, int timeout) {
		UsbLog.info(TAG, ">>>try request permission");
		// Cleared before anything else so that a grant from an earlier call is never returned for
		// this one.
		permissionResult = -1;
		permissionWaiter = new PermissionWaiter();

		if (!usbManager.hasPermission(mDevice)) {
			UsbLog.debug(TAG, "No permission, request permission");
			final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {

				@SuppressLint("InlinedApi")
				@Override
				public void onReceive(Context context, Intent intent) {
					UsbLog.info(TAG, "mUsbPermissionActionReceiver\n");
					String action = intent.getAction();
					if (ACTION_USB_PERMISSION.equals(action)) {
						synchronized (this) {
							UsbDevice device = intent
									.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (intent.getBooleanExtra(
									UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								if (device != null) {
									UsbLog.info(TAG, "USB EXTRA_PERMISSION_GRANTED");
									permissionResult = 0;
								}
							} else {
								UsbLog.info(TAG, "USB EXTRA_PERMISSION_GRANTED NULL");
								permissionResult = -1;
							}
						}
						permissionWaiter.signal();
					}

				}

			};
			context.registerReceiver(mUsbPermissionActionReceiver, filter);

			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
			// await tests the flag before each wait, so a signal arriving after this reset is
			// never missed.
			permissionWaiter.reset();
			usbManager.requestPermission(mDevice, permissionIntent);

			UsbLog.info(TAG, "wait permation start....");
			try {
				// Returns on the signal or after the deadline. An interrupt is only printed, and
				// the result is whatever the receiver has set by then.
				permissionWaiter.await(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			context.unregisterReceiver(mUsbPermissionActionReceiver);
			UsbLog.info(TAG, "request permission end");
		} else {
			permissionResult = 0;
			UsbLog.info(TAG, "Has permission");
		}

		return permissionResult;
	}

	/**
	 * Sends the payload in chunks of at most 508 bytes. Each chunk is placed at offset 4 of a
	 * 512-byte frame, and cmdBulkOut fills in the header. For example, 1200 bytes go out as 508,
	 * 508 and 184. When a chunk fails, it returns the bytes already sent, or cmdBulkOut's
	 * non-positive result if the first chunk failed. An empty payload sends nothing and returns 0.
	 */
	private int sendPayload(byte[] payload) {
		final int MAX_USB_CHUNK_SIZE = 508;
		// A single frame buffer is reused for every chunk; cmdBulkOut rewrites its header bytes
		// each time.
		byte[] PAYLOAD_BUFFER = new byte[MAX_USB_CHUNK_SIZE + 4];

		final int payloadLen = payload.length;
		int payloadSent = 0;

		//
		// Bulk out in 508 bytes chunks.
		//

		while (payloadSent < payloadLen) {
			int nbytes = payloadLen - payloadSent;
			if (nbytes > MAX_USB_CHUNK_SIZE) {
				nbytes = MAX_USB_CHUNK_SIZE;
			}

			//
			// Set payload in the bulk buffer.
			//
			System.arraycopy(payload, payloadSent, PAYLOAD_BUFFER, 4, nbytes);

			final int ntimeout = 200;
			final int dn = cmdBulkOut(PAYLOAD_BUFFER, nbytes, ntimeout);
			if (dn <= 0) {
				UsbLog.error(TAG, "cmdBulkOut ret:" + dn + "\n");
				if (payloadSent != 0) {
					return payloadSent;
				}
				return dn;
			}

			// cmdBulkOut returns either the full length or a value of 0 or less, so a positive
			// result means all nbytes were sent.
			payloadSent += nbytes; // exactly nbytes is sent
		}

		return payloadSent;
	}

	/**
	 * Requests at most 508 bytes per cmdBulkIn and copies the data that follows the 4-byte reply
	 * header into payload at the running offset. A reply shorter than requested is accepted, and
	 * the loop asks again for the rest. For example, 600 bytes are requested as 508 and then 92.
	 * On a result of 0 or less, it returns the bytes gathered so far, or that result if there are
	 * none.
	 */
	private int receivePayload(byte[] payload, int nbytes, int ntimeout) {
		final int MAX_USB_CHUNK_SIZE = 508;
		// one chunk of 508 bytes + 4 bytes description
		byte[] PAYLOAD_BUFFER = new byte[MAX_USB_CHUNK_SIZE + 4];
		final int npayload = nbytes;
		int npayloaded = 0;

		//
		// Bulk in in 508 bytes chunks.
		//

		while (npayloaded < npayload) {

			int nb = npayload - npayloaded;
			if (nb > MAX_USB_CHUNK_SIZE) {
				nb = MAX_USB_CHUNK_SIZE;
			}

			final int dn = cmdBulkIn(PAYLOAD_BUFFER, nb, ntimeout);
			if (dn <= 0) {
				if (npayloaded != 0)
					return npayloaded;
				else {
					return dn;
				}
			} else {
				System.arraycopy(PAYLOAD_BUFFER, 4, payload, npayloaded,
						dn);
			}
			npayloaded += dn;
		}
		return npayloaded;
	}

	@Override
	public void disconnect() {
		UsbLog.info(TAG, ">>>disconnect");
		running = false;
		if (null != connection) {
			if (claimedInterface != null) {
				connection.releaseInterface(claimedInterface);
				claimedInterface = null;
				UsbLog.info(TAG, "release inteface");
			}
			connection.close();
			connection = null;
			UsbLog.info(TAG, "device connection close\n");
		}
		if (attachReceiver != null) {
			context.unregisterReceiver(attachReceiver);
			attachReceiver = null;
		}

		connected = false;
	}

	@Override
	public synchronized void send(byte[] buffer) throws CommException {
		UsbLog.info(TAG, ">>>send");
		if (connection == null) {
			UsbLog.error(TAG, "send error - mDeviceConnection==null");
			throw new CommException(2);
		}
		if (endpointOut == null) {
			UsbLog.error(TAG, "send error -mEndpointOut==null");
			throw new CommException(2);
		}

		int ret = 0;
		if (paxProtocol) {
			UsbLog.info(TAG, ">>>pax usb send");
			ret = sendPayload(buffer);
		} else {
			ret = bulkOut(buffer, buffer.length, getSendTimeout());// bulk transfer
		}

		if (ret < buffer.length) { // a part of the message left unsent fails the send too
			UsbLog.error(TAG, "send error " + ret);
			throw new CommException(2);
		}

		UsbLog.info(TAG, "send success, send bytes=" + ret);
	}

	@Override
	public void setDevice(UsbDevice mDevice, UsbInterface mUsbInterface,
			int mEndPointType) {
		if(mDevice == null){
			return;
		}
		PaxDeviceType type = getPaxDeviceType(mDevice);
		if (type == PaxDeviceType.USB_PAX_TRADITIONAL_UNREG || type == PaxDeviceType.USB_PAX_TRADITIONAL_REG) {
			paxProtocol = true;
		} else {
			paxProtocol = false;
		}
		this.device = mDevice;
		this.targetInterface = mUsbInterface;
		this.endpointType = mEndPointType;
	}

	@Override
	public synchronized byte[] receive() throws CommException {
		UsbLog.info(TAG, ">>>recvNonBlocking");

		if (connection == null) {
			UsbLog.error(TAG, "reset - mDeviceConnection==null");
			return new byte[0];
		}

		if (endpointIn == null) {
			UsbLog.error(TAG, "reset -mEndpointIn==null");
			return new byte[0];
		}

		if (paxProtocol) {
			byte[] buf = receivePax();
			if (buf == null) {
				UsbLog.error(TAG, "recv -1 error");
				throw new CommException(3);
			}
			return buf;
		} else {
			return receiveAll();

		}

	}

	@Override
	public ArrayList<UsbDeviceEntry> listDevices() {
		UsbLog.info(TAG, ">>>GetPeerDevice");
		ArrayList<UsbDeviceEntry> deviceentryList = new ArrayList<UsbPaxClient.UsbDeviceEntry>();
		boolean isSupportUSBHOST = context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_USB_HOST);// 判断设备是否支持USBhost
		if (isSupportUSBHOST) {
			UsbLog.info(TAG, "SUPPORT USB HOST!");
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();// 通过UsbManager获到一个HashMap形态的设备列表
			UsbLog.info(TAG, "device count: " + deviceList.size());
			Iterator<UsbDevice> deviceIterator = deviceList.values()
					.iterator();
			UsbDevice mUsbDevice = null;
			while (deviceIterator.hasNext()) {
				mUsbDevice = deviceIterator.next();

				UsbLog.info(TAG, "name: " + mUsbDevice.getDeviceName());// 获取usb设备名字
				UsbLog.info(TAG, "vid: " + mUsbDevice.getVendorId());// 获取usb厂商ID
				UsbLog.info(TAG, "pid: " + mUsbDevice.getProductId());// 获取usb产品ID

				UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
				deviceInfo.setDevice(mUsbDevice);
				PaxDeviceType mType = getPaxDeviceType(mUsbDevice);
				if (mType != PaxDeviceType.USB_OTHER_VENDOR) {
					deviceInfo.setSupported(true);
				} else {
					deviceInfo.setSupported(false);
				}
				ArrayList<UsbInterface> interfaceList = listInterfaces(mUsbDevice);
				deviceInfo.setInterfaces(interfaceList);
				deviceentryList.add(deviceInfo);
			}
		} else {
			UsbLog.error(TAG, "NOT SUPPORT USB HOST!");
		}
		return deviceentryList;
	}

	/**
	 * Classifies by vendor id, and for NEW_PAX_VENDOR_ID also by the top hex digit of the product
	 * id. For example, product 0x2101 gives 0x2101 & 0xF000 = 0x2000, which is PAYDROID_REG, while
	 * 0x1101 gives TRADITIONAL_REG. The OLD vendor id counts only together with
	 * OLD_PAX_PRODUCT_ID.
	 */
	private PaxDeviceType getPaxDeviceType(UsbDevice mDevice) {
		final int OLD_PAX_PRODUCT_ID = 0x0101;
		final int OLD_PAX_VENDOR_ID = 0x1234;// old prolin
		final int QUALCOMM_VENDOR_ID = 0x0327;// qualcomm,old pad
		final int NEW_PAX_VENDOR_ID = 0x2FB8;// new prolin
		if (mDevice.getVendorId() == OLD_PAX_VENDOR_ID && mDevice.getProductId() == OLD_PAX_PRODUCT_ID) {
			UsbLog.info(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner android device)");
			return PaxDeviceType.USB_PAX_TRADITIONAL_UNREG;
		} else if (mDevice.getVendorId() == QUALCOMM_VENDOR_ID) {
			UsbLog.info(TAG, "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm android device)");
			return PaxDeviceType.USB_PAX_PAYDROID_UNREG;
		} else if (mDevice.getVendorId() == NEW_PAX_VENDOR_ID) {
			if ((mDevice.getProductId()&0xF000) != 0x2000 )// not paydroid device
			{
				UsbLog.info(TAG, "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
				return PaxDeviceType.USB_PAX_TRADITIONAL_REG;
			} else {
				UsbLog.info(TAG, "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Qualcomm android device)");
				return PaxDeviceType.USB_PAX_PAYDROID_REG;
			}

		} else {
			UsbLog.info(TAG, "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
			return PaxDeviceType.USB_OTHER_VENDOR;
		}

	}

	/**
	 * Sends one data command (type 0). The caller must have placed len data bytes from offset 4. A
	 * len of 0 returns 0 without any I/O. It writes len+4 bytes, then expects a 20-byte status
	 * reply with a valid checksum, type 2 and the same sequence. It returns len on success and -1
	 * after three failed tries.
	 */
	private int cmdBulkOut(byte[] buffer, int len, int ntimeout) {
		if (len == 0) {
			return 0;
		}
		int dn = 0;
		byte[] buf = new byte[20];

		int ntrys = 3;
		int result = 0;// return flag
		sequence++;
		sequence &= 0x0f;
		for (int trys = 0; trys < ntrys; trys++) {
			buffer[0] = sequence;
			buffer[1] = 0x00;// 0x00:request,0x01:respond,0x02:status request
			// The length is little-endian: 508 = 0x01FC gives byte 2 = 0xFC and byte 3 = 0x01.
			buffer[2] = (byte) (len & 0xFF);
			buffer[3] = (byte) ((len >> 8) & 0xFF);
			// appendChecksum reads the length from bytes 2 and 3, so those must be set before it
			// runs.
			appendChecksum(buffer);

			dn = bulkOut(buffer, len + 4, ntimeout);
			if (dn < 0) {
				result = -1;
				UsbLog.error(TAG, "cmdBulkOut0 err:" + dn + " seq:" + sequence
						+ "\n");
				continue;
			}
			dn = bulkIn(buf, 20, ntimeout);
			if (dn != 20) {
				result = -2;
				UsbLog.error(TAG, "cmdBulkOut1 err:" + dn + " seq:" + sequence
						+ "\n");
				continue;
			}
			if (verifyChecksum(buf) < 0) {
				result = -3;
				UsbLog.error(TAG, "cmdBulkOut verify err! seq:" + sequence
						+ "\n");
				continue;
			}
			if (buf[1] != 0x02) {
				result = -4;
				UsbLog.error(TAG, "cmdBulkOut id err:" + buf[1] + " seq:"
						+ sequence + "\n");
				continue;
			}
			if (buf[0] == sequence) {
				result = len;
				return result;
			} else {
				result = -5;
				UsbLog.error(TAG, "cmdBulkOut id err:" + buf[1] + "\n");
			}

		}
		return -1;
	}

	/**
	 * Logs and returns every interface of the device in index order.
	 */
	private ArrayList<UsbInterface> listInterfaces(UsbDevice device) {
		ArrayList<UsbInterface> UsbInterfaceList = new ArrayList<UsbInterface>();
		UsbInterfaceList.clear();
		int count = device.getInterfaceCount();
		UsbLog.info(TAG, "findInterface-count : " + count);

		for (int index = 0; index < count; index++) {
			UsbInterface usbInterface = device.getInterface(index);
			UsbInterfaceList.add(usbInterface);
			UsbLog.info(TAG, "------------"+index+"------------");
			UsbLog.info(TAG, "usbInterface-getId : " + usbInterface.getId());
			UsbLog.info(TAG, "usbInterface-getInterfaceClass : "
					+ usbInterface.getInterfaceClass());
			UsbLog.info(TAG, "usbInterface-getInterfaceSubclass : "
					+ usbInterface.getInterfaceSubclass());
			UsbLog.info(TAG, "usbInterface-getInterfaceProtocol : "
					+ usbInterface.getInterfaceProtocol());
			UsbLog.info(TAG, "---------------------------------");
		}
		return UsbInterfaceList;
	}

	/**
	 * Returns the first interface matching all three values, or null when none does. connect
	 * treats null as a failure.
	 */
	private UsbInterface findInterface(UsbDevice device, int interfaceClass,
			int interfaceSubclass, int interfaceProtocol) {
		UsbLog.info(TAG, "try find specilInterface");
		int count = device.getInterfaceCount();
		UsbLog.info(TAG, "findInterface-count : " + count);

		for (int index = 0; index < count; index++) {
			UsbInterface intf = device.getInterface(index);
			if (intf.getInterfaceClass() == interfaceClass
					&& intf.getInterfaceSubclass() == interfaceSubclass
					&& intf.getInterfaceProtocol() == interfaceProtocol) {
				UsbLog.info(TAG, "found sepcial interface <"
						+ "interfaceClass=" + interfaceClass
						+ " interfaceSubclass=" + interfaceSubclass
						+ " interfaceProtocol=" + interfaceProtocol);
				return intf;
			}
		}
		UsbLog.error(TAG, "Not found sepcial interface <" + "interfaceClass="
				+ interfaceClass + " interfaceSubclass=" + interfaceSubclass
				+ " interfaceProtocol=" + interfaceProtocol);

		return null;
	}

	/**
	 * XORs bytes 2 through 3+length, where length comes from bytes 2 and 3, then XORs in the low
	 * nibbles of bytes 0 and 1. The high nibble of the result is stored in the high nibble of byte
	 * 0, and the low nibble in the high nibble of byte 1. For example, seq 3, type 0, length 1 and
	 * data 0x10 give 0x11, then 0x12, so the header becomes 0x13 0x20. Byte 1's high nibble must
	 * be zero beforehand, since it is ORed rather than replaced.
	 */
	private void appendChecksum(byte[] buf) {
		byte checksum = 0;
		int buffer_len = 0;
		buffer_len |= (buf[3] << 8) & 0xff00;
		buffer_len |= buf[2] & 0xff;
		int dn = 4 + buffer_len;

		for (int i = 2; i < dn; i++) {
			checksum ^= buf[i];
		}

		byte checksum0 = buf[0];
		checksum0 &= 0x0f; // seq
		byte checksum1 = buf[1];
		checksum1 &= 0x0f;

		byte cs0 = 0;
		byte cs1 = 0;
		cs0 = checksum0;
		cs1 = checksum1;
		cs0 = (byte) (checksum ^ cs0);
		cs1 = (byte) (cs0 ^ (cs1 & 0x0F));

		// high nibble of the checksum goes to buf[0], low nibble to the high nibble of buf[1]
		cs0 = (byte) (cs1 & 0xF0);
		cs1 = (byte) ((cs1 << 4) & 0xF0);
		checksum0 = (byte) (checksum0 & 0x0F);

		checksum0 = (byte) (checksum0 | cs0);
		checksum1 = (byte) (buf[1] | cs1);

		buf[0] = checksum0;
		buf[1] = checksum1;
		return;
	}

	/**
	 * Recomputes the appendChecksum value from the low nibbles and compares it with the stored
	 * nibbles; the 0x13 0x20 header above yields 0x12 both ways. It returns -2 when the declared
	 * length runs past the array, -1 on a mismatch, and 0 on a match. On 0 it strips the checksum
	 * nibbles so bytes 0 and 1 hold only the sequence and type.
	 */
	private int verifyChecksum(byte[] buf) {
		byte checksum = 0;
		byte checksum0 = 0;
		byte checksum1 = 0;
		int buffer_len = 0;

		buffer_len |= (buf[3] << 8) & 0xff00;
		buffer_len |= buf[2] & 0xff;

		int dn = 4 + buffer_len;
		if (dn > buf.length) {
			UsbLog.error(TAG, "verify_checksum:dn=" + dn + ",buffer len="
					+ buf.length + ",dn > buffer len");
			return -2;
		}
		for (int i = 2; i < dn; i++) {
			checksum ^= buf[i];
		}

		byte cs0 = 0;
		byte cs1 = 0;

		cs0 = (byte) (checksum ^ (byte) (buf[0] & 0x0F));
		cs1 = (byte) (cs0 ^ (byte) (buf[1] & 0x0F));

		// stored checksum: high nibble in buf[0], low nibble in the high nibble of buf[1]
		checksum0 = (byte) (buf[0] & 0xf0);
		// The mask is needed because a byte is sign-extended before shifting; 0xA0 >> 4 would
		// otherwise be 0xFA rather than 0x0A.
		checksum1 = (byte) ((buf[1] >> 4) & 0x0F);

		if (cs1 != (byte) (checksum0 | checksum1)) {
			return -1;
		} else {
			buf[0] &= 0x0f; // seq
			buf[1] &= 0x0f;
			return 0;
		}
	}

	/**
	 * Sends length bytes in pieces of at most maxPacketOut, using the offset form of bulkTransfer.
	 * It returns length when everything is written. On the first negative transfer result it
	 * returns -1, discarding the count already sent.
	 */
	@SuppressLint("NewApi")
	private int bulkOut(byte[] buffer, int length, int ntimeout) {
		int ret = 0;
		int hasSentLen = 0;
		while (hasSentLen < length) {
			int usbPerSendMaxSize = length - hasSentLen;
			if (usbPerSendMaxSize > maxPacketOut) {
				usbPerSendMaxSize = maxPacketOut;
			}
			ret = connection.bulkTransfer(endpointOut, buffer, hasSentLen,
					usbPerSendMaxSize, ntimeout);
			if (ret < 0) {
				UsbLog.error(TAG, "bulkTransfer-Out err:" + ret);
				noOpDelay();
				return -1;
			}

			hasSentLen += ret;

		}
		return hasSentLen;

	}

	/**
	 * Sends a 6-byte read request (type 1, length 2, then the requested length as two
	 * little-endian bytes) and reads up to len+4 bytes into the same buffer, so the buffer needs
	 * len+4 bytes. It returns 0 when nothing arrives or the reply has type 2. For a type 1 reply,
	 * it returns the header's length if it matches the bytes received, otherwise the bytes
	 * received minus 4. Other failures are retried up to three times, and the first error code is
	 * returned.
	 */
	private int cmdBulkIn(byte[] buffer, int len, int ntimeout) {
		int dn = 0;

		int ntrys = 3;
		int result = 0;
		sequence++;
		sequence &= 0x0F;
		for (int trys = 0; trys < ntrys; trys++) {
			buffer[0] = sequence;
			buffer[1] = 0x01;
			buffer[2] = 0x02;
			buffer[3] = 0x00;
			buffer[4] = (byte) (len & 0xFF);
			buffer[5] = (byte) ((len >> 8) & 0xFF);
			appendChecksum(buffer);
			dn = bulkOut(buffer, 6, ntimeout);
			if (dn != 6) {
				// the first error of all tries is the one reported
				if (result == 0) {
					result = -1;
				}
				UsbLog.error(TAG, "cmdBulkIn0 err:" + dn + " seq:" + sequence
						+ "\n");
				continue;
			}

			dn = bulkIn(buffer, len + 4, ntimeout);
			if (dn < 0) {
				if (result == 0) {
					result = -2;
				}
				UsbLog.info(TAG,">>>cmdBulkIn1 err:" + dn+ " seq:" + sequence + "\n");
				continue;
			} else if (dn == 0) {
				result = 0;
				UsbLog.info(TAG, ">>>cmdBulkIn1 return 0  seq:"+ sequence + "\n");
				return result;
			} else {
				if (verifyChecksum(buffer) < 0) {
					if (result == 0) {
						result = -3;
					}
					UsbLog.error(TAG, "cmdBulkIn verify err! seq:" + sequence
							+ "\n");
					continue;
				}
				if (buffer[0] == sequence) {
					if (buffer[1] == 0x02) {
						result = 0;
						UsbLog.info(TAG, "cmdBulkIn:protocol indicate data len = 0");
					} else if (buffer[1] == 0x01) {
						int protocolIndicateDataLen = 0;
						protocolIndicateDataLen |= (buffer[3] << 8) & 0xff00;
						protocolIndicateDataLen |= buffer[2] & 0xff;
						int usbRecvLen = dn - 4;
						UsbLog.info(TAG, "cmdBulkIn:protocol indicate data len:"
								+ protocolIndicateDataLen+ " real len:"+usbRecvLen);
						// For example, 100 bytes received with a header length of 96 returns 96;
						// with a header length of 500 it returns 96 as well, the count actually
						// received.
						if (dn == protocolIndicateDataLen + 4) {
							result = protocolIndicateDataLen;
						} else {
							result = usbRecvLen;
						}

					} else {
						if (result == 0) {
							result = -5;
						}
						UsbLog.error(TAG, "cmdBulkIn seq err:" + buffer[1]
								+ "\n");
						continue;
					}

					return result;
				} else {
					if (result == 0) {
						result = -4;
					}
					UsbLog.error(TAG, "cmdBulkIn id err:" + buffer[0] + " seq:"
							+ sequence + "\n");
					continue;
				}

			}

		}
		return result;
	}

	/**
	 * Reads in pieces of at most maxPacketIn until len bytes arrive or a transfer returns 0 or
	 * less. A short piece does not end the loop, so a reply shorter than len ends only when the
	 * next transfer comes back empty or times out. It returns 0 if the first transfer was empty,
	 * -100 if it failed, and otherwise the bytes read.
	 */
	@SuppressLint("NewApi")
	private int bulkIn(byte[] buffer, int len, int ntimeout) {

		int ret = 0;
		int hasRecvedLen = 0;
		while (hasRecvedLen < len) {
			int usbPerRecvMaxSize = len - hasRecvedLen;
			if (usbPerRecvMaxSize > maxPacketIn) {
				usbPerRecvMaxSize = maxPacketIn;
			}
			// 一次接收的数据长度为一包或剩余数据长度
			ret = connection.bulkTransfer(endpointIn, buffer, hasRecvedLen,
					usbPerRecvMaxSize, ntimeout);
			UsbLog.info(TAG, "mDeviceConnectionBulkTransferIn ret = " + ret);

			if (ret > 0) {// 接收数据成功
				hasRecvedLen += ret;
				UsbLog.info(TAG, "mDeviceConnectionBulkTransferIn hasRecvedLen="+ hasRecvedLen);
			} else {
				if (hasRecvedLen <= 0) {
					// nothing received: 0 for an empty transfer, -100 for a failed one
					if (ret == 0) {
						return 0;
					}
					return -100;
				}
				UsbLog.info(TAG, "###mDeviceConnectionBulkTransferIn hasRecvedLen=" + hasRecvedLen);
				break;
			}

		}

		// For example, with maxPacketIn 64, a 128-byte read ends on a packet boundary, so the
		// terminating zero-length packet is consumed here.
		if (hasRecvedLen > 0 && hasRecvedLen % maxPacketIn == 0) {
			UsbLog.debug(TAG, "@@@cmdBulkIn :hasRecvedLen data len ="+ hasRecvedLen);
			receiveZeroLengthPacket();
		}
		return hasRecvedLen;
	}

	/**
	 * In raw mode, makes one bulkIn of up to 1024 bytes with a 100 ms timeout and returns exactly
	 * the bytes received. A timeout, failure or empty transfer returns an empty array.
	 */
	private byte[] receiveAll() {
		final int MAX_PAYLOAD_LEN = 1024;
		byte[] left_buffer = new byte[MAX_PAYLOAD_LEN];
		
		int ret = bulkIn(left_buffer, MAX_PAYLOAD_LEN, 100);

		if (ret > 0) {
			if (ret == MAX_PAYLOAD_LEN) {
				return left_buffer;
			} else {
				byte[] tmp_buffer = new byte[ret];// trim to the received length
				System.arraycopy(left_buffer, 0, tmp_buffer, 0, ret);
				return tmp_buffer;
			}
		} else {// receive no data or receive timeout
			return new byte[0];
		}

	}


	/**
	 * Asks for status, then reads peerSendBufferSize bytes with receivePayload. A status result of
	 * -1 yields null, and other status errors yield an empty array. When nothing is waiting, it
	 * sleeps 50 ms before returning empty, so a caller polling receive waits between status
	 * requests. A short read is trimmed to the received length.
	 */
	private byte[] receivePax() {

		int result = 0;
		byte[] buffer = null;
		// 读状态
		int ntimeout = 200;
		result = readStatus(ntimeout);
		if (result < 0) {
			UsbLog.error(TAG, "cmdStatus=" + result);
			if (result == -1) {
				return null;
			} else {
				return new byte[0];
			}
		}
		// 获取到对端的发送包长度
		if (peerSendBufferSize == 0) {
			UsbLog.info(TAG, "_pax_recv_all-no data");
			SystemClock.sleep(50);// 50ms
			return new byte[0];
		} else if (peerSendBufferSize < 0) {
			UsbLog.error(TAG, "_pax_recv_all-invalid peer send buffer size:" + peerSendBufferSize);
			return new byte[0];
		} else {
			buffer = new byte[peerSendBufferSize];
		}
		// 读全部数据
		ntimeout = 200;
		result = receivePayload(buffer, peerSendBufferSize, ntimeout);
		if (result > 0) {
			if (result >= peerSendBufferSize)// 接收的数据长度等于数据长度
			{
				return buffer;
			} else {
				byte[] temp_buffer = new byte[result];
				System.arraycopy(buffer, 0, temp_buffer, 0, result);
				return temp_buffer;
			}
		}
		return new byte[0];
	}

	private int noOpDelay() {
		return 0;
	}



	/**
	 * A one-shot flag guarded by its own monitor. signal sets the flag and wakes waiters; reset
	 * clears it.
	 */
	class PermissionWaiter {
		private boolean signaled = false;

		public synchronized void signal() {
			signaled = true;
			this.notifyAll();
		}

		public synchronized void reset() {
			signaled = false;
		}

		/**
		 * Waits in slices of up to one second and checks the deadline after each, so a timeout can
		 * overrun by up to about a second. A timeout of 0 or less still waits one slice. Reaching
		 * the deadline sets the flag, so a later await returns at once unless reset is called
		 * first.
		 */
		public synchronized void await(int timeout) throws InterruptedException {
			long t = System.currentTimeMillis() + timeout;
			while (!signaled) {
				this.wait(1000);
				if (t <= System.currentTimeMillis()) {
					signaled = true;
					break;
				}
			}
		}

	}

	/**
	 * Written by the permission receiver, and returned by requestPermission: 0 for granted, -1
	 * otherwise.
	 */
	int permissionResult = -1;
	PermissionWaiter permissionWaiter;
	/**
	 * Registered by the first successful connect, and unregistered and cleared by disconnect, so
	 * at most one instance is registered at a time.
	 */
	BroadcastReceiver attachReceiver = null;

	@Override
	public synchronized void connect() throws CommException {
		UsbLog.info(TAG, ">>>connect");
		if (this.device == null) {
			UsbLog.error(TAG, "not set device to be connected");
			throw new CommException(1);
		}
		int result = requestPermission(this.device, permissionTimeout);
		if (result < 0) {
			UsbLog.error(TAG, "requestPermission error");
			throw new CommException(1);
		}
		// For USB_OTHER_VENDOR neither branch runs, so the interface and endpoint type passed to
		// setDevice are used unchanged.
		PaxDeviceType type = getPaxDeviceType(device);
		if (type == PaxDeviceType.USB_PAX_TRADITIONAL_UNREG || type == PaxDeviceType.USB_PAX_TRADITIONAL_REG) {
			targetInterface = findInterface(device, traditionalInterfaceClass,
					interfaceSubclass, interfaceProtocol);
			endpointType=bulkEndpointType;
		} else if (type == PaxDeviceType.USB_PAX_PAYDROID_UNREG || type == PaxDeviceType.USB_PAX_PAYDROID_REG){
			targetInterface = findInterface(device, paydroidInterfaceClass,
					paydroidInterfaceSubclass, paydroidInterfaceProtocol);
			endpointType=bulkEndpointType;
		}

		if (targetInterface == null) {
			UsbLog.error(TAG, "not set device to be connected");
			throw new CommException(1);
		}

		if (!openDevice()) {
			UsbLog.error(TAG, "claimInterface error");
			throw new CommException(1);
		}

		if (!findEndpoints()) {
			UsbLog.error(TAG, "findEndpoints error");
			throw new CommException(1);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (attachReceiver == null) {
			attachReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					UsbDevice mUsbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (mUsbDevice != null) {
						UsbLog.info(TAG, "vid=" + mUsbDevice.getVendorId());
						UsbLog.info(TAG, "pid=" + mUsbDevice.getProductId());
						if (UsbManager.ACTION_USB_DEVICE_ATTACHED
								.equals(action)) {
							UsbLog.info(TAG, "ACTION_USB_DEVICE_ATTACHED");
						} else if (UsbManager.ACTION_USB_DEVICE_DETACHED
								.equals(action)) {
							UsbLog.debug(TAG, ">>>ACTION_USB_DEVICE_DETACHED");
							// The id, name, vendor and product must all match, so only the detach
							// of the connected device triggers disconnect.
							if (device != null
									&& mUsbDevice.getDeviceId() == device
											.getDeviceId()
									&& mUsbDevice.getDeviceName().equals(
											device.getDeviceName())
									&& mUsbDevice.getVendorId() == device
											.getVendorId()
									&& mUsbDevice.getProductId() == device
											.getProductId()) {
								UsbLog.debug(TAG, ">>>call disconnect");
								disconnect();
							}
						}
					}
				}
			};
			context.registerReceiver(attachReceiver, filter);
		}

		connected = true;
		UsbLog.info(TAG, ">>>connect success");
		return;
	}

	/**
	 * setDevice and connect treat the two TRADITIONAL values alike and the two PAYDROID values
	 * alike. listDevices marks every value except USB_OTHER_VENDOR as supported.
	 */
	private enum PaxDeviceType {
		USB_OTHER_VENDOR, USB_PAX_TRADITIONAL_UNREG, USB_PAX_PAYDROID_UNREG, USB_PAX_TRADITIONAL_REG, USB_PAX_PAYDROID_REG
	}

	/**
	 * A plain holder that listDevices fills with the device, its interfaces and the supported
	 * flag.
	 */
	private class UsbDeviceInfo implements UsbDeviceEntry {

		private UsbDevice device;
		private ArrayList<UsbInterface> interfaces;
		private boolean supported;

		@Override
		public ArrayList<UsbInterface> getInterfaces() {
			return interfaces;
		}

		@Override
		public boolean isSupported() {
			return supported;
		}

		@Override
		public UsbDevice getDevice() {
			return device;
		}

		public void setDevice(UsbDevice device) {
			this.device = device;
		}

		public void setInterfaces(ArrayList<UsbInterface> interfaces) {
			this.interfaces = interfaces;
		}

		public void setSupported(boolean result) {

			this.supported = result;
		}

	}

}

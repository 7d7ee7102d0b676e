package app.payment;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;
import java.util.logging.Logger;

/**
 * This class is in charge of detecting if a supported USB terminal is connected and of identifying the host device.
 */
public class UsbDeviceLocator
implements KeyValue
{

	/**
	 * Used only by getKey, to read the secure Android ID.
	 */
	private Context context;
	
	public UsbDeviceLocator (final Context context)
	{
		this.context = context;
	}

  private static final int PRODUCT_ID_TYPE_A = 56506;
  private static final int PRODUCT_ID_TYPE_B = 260;
  private static final int PRODUCT_ID_TYPE_C = 12337;

  private static final int PRODUCT_ID_TYPE_C1 = 8549;
  private static final int PRODUCT_ID_TYPE_C2 = 4353;

  private static final int PRODUCT_ID_TYPE_D1 =257;

/**
 * @param manager USB manager.
 * @param logger Logger instance.
 * @return A recognized USB terminal, null otherwise.
 */
public static final UsbDevice findQ20Terminal(
    final UsbManager manager, final Logger logger
    )
{
  // logger is used here without a null check, so callers must always pass one.
  if (manager == null)
  {
    logger.info("USB manager is null");
    return null;
  }

  final Map<String, UsbDevice> deviceMap = manager.getDeviceList();

  // Are there any device ?
  if(deviceMap.isEmpty())
  {
    logger.info("No USB device connected");
    return null;
  }


  UsbDevice result = null;

  // A device must pass both the vendor list and the product list. The first recognized device
  // whose product name is not "Q20" ends the search. A recognized Q20 is kept only until such a
  // device appears. Map order decides among several devices.
  for (final Map.Entry<String, UsbDevice> entry : deviceMap.entrySet())
  {

    final UsbDevice device = entry.getValue();
    logger.info ("Found connected device: key=" + entry.getKey());
    logger.info ("Found connected device: name=" + device.getDeviceName()
            + ", vendorId=" + device.getVendorId()
            + ", productId=" + device.getProductId());

    // Skip devices from unknown vendors
    if(device.getVendorId()!=7531 && device.getVendorId()!=1840  && device.getVendorId()!=1504 && device.getVendorId()!=10355 && device.getVendorId()!=4660 && device.getVendorId()!=12216)
    {
    	logger.info ("Unknown VendorId");
      continue;
    }
    

    logger.info ("Recognized vendor");

    // 4608 and PRODUCT_ID_TYPE_C are accepted here, but neither matches any of the isTerminalType
    // checks below.
    if (
		(device.getProductId() != PRODUCT_ID_TYPE_A) 
		&& (device.getProductId() != PRODUCT_ID_TYPE_B)
		&& (device.getProductId() != 4608)
		&& (device.getProductId() != PRODUCT_ID_TYPE_C)
		&& (device.getProductId() != PRODUCT_ID_TYPE_C1)
		&& (device.getProductId() != PRODUCT_ID_TYPE_C2)
		&& (device.getProductId() != PRODUCT_ID_TYPE_D1)
		)
    {
		logger.info ("Unknown ProductId");
    	continue;
    } 
    
    logger.info ("Recognized product " + device.getProductId() + " " + device.getVendorId());
    result = device;
    
	// A Q20 is only kept if no other recognized device follows
	if ((device.getProductName() == null)
	|| (!device.getProductName().toUpperCase().equals("Q20")))
	{
		break;
	}
  }
  return result;
}

/**
 * Finds out if the given USB device is of type A.
 * @param device USB device to scan.
 * @return TRUE if of type A, FALSE otherwise.
 */
public static final boolean isTerminalTypeA (final UsbDevice device)
{
  return ((device.getVendorId() == 7531 || device.getVendorId() == 1840) 
		  && (device.getProductId() == PRODUCT_ID_TYPE_A));
}

/**
 * Finds out if the given USB device is of type B.
 * @param device USB device to scan.
 * @return TRUE if of type B, FALSE otherwise.
 */
public static final boolean isTerminalTypeB (final UsbDevice device)
{
  return ((device.getVendorId() == 7531 || device.getVendorId() == 1840)
		  && (device.getProductId() == PRODUCT_ID_TYPE_B));
}


public static final boolean isTerminalTypeC (final UsbDevice device)
{
	// Unlike types A and B, type C is tied to a single vendor ID.
	return (device.getVendorId() == 12216 && (device.getProductId() == PRODUCT_ID_TYPE_C1 || device.getProductId() == PRODUCT_ID_TYPE_C2));
}


public static final boolean isTerminalTypeD (final UsbDevice device)
{
  return ((device.getVendorId() == 4660)
		  && (device.getProductId() == PRODUCT_ID_TYPE_D1));
}


/**
 * Identifies the host device: the build serial on FX100 models, the secure Android ID on all
 * others.
 */
@Override
public String getKey() {

    String deviceName = getValue();
    String strResult = null;

    if(deviceName.contentEquals("FX100"))
    {
        strResult = Build.SERIAL;
    }
    else
    {
        strResult =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

return strResult;
}


@Override
public String getValue() {
    // Any model starting with "FX100" is reported as exactly "FX100", which is the value getKey
    // compares against.
    String deviceName = "Android";
    if(Build.MODEL != null)
    if(Build.MODEL.startsWith("FX100"))
    {
        deviceName = "FX100";
    }
    return deviceName;
}




}

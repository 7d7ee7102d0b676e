/*
 * Locates a card reader over Bluetooth in two ways. The static lookups scan the adapter's
 * paired-device set and match either an exact name, ignoring case, or the name prefixes in
 * isReaderName. discoverDevice runs a live discovery and then pairs the device it finds. It
 * registers a DiscoveryReceiver, which writes this instance's volatile flags and found device from
 * broadcast callbacks, while the calling thread checks those flags every 500 ms until discovery or
 * bonding ends. Because discoverDevice blocks while it waits, it must run on a thread other than
 * the one that delivers the broadcasts, and it is synchronized so that two searches never share
 * the flags.
 */
package app.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds card readers among paired devices by name, or discovers one over Bluetooth and pairs it.
 * DiscoveryReceiver writes the instance fields from broadcast callbacks, and discoverDevice polls
 * them; they are volatile so that the polling thread sees the writes.
 */
public final class BluetoothDeviceFinder
{
    static final UUID DEFAULT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Whichever of deviceFound and discoveryFinished is set first ends the discovery wait in
     * discoverDevice.
     */
    volatile boolean deviceFound = false;
    volatile boolean discoveryFinished = false;
    /**
     * These end the bonding wait: bonded is set on BOND_BONDED and notBonded on BOND_NONE.
     */
    volatile boolean bonded = false;
    volatile boolean notBonded = false;
    /**
     * Set by the receiver on a match, and returned by discoverDevice; it stays null if nothing
     * matched.
     */
    volatile BluetoothDevice foundDevice = null;
    /**
     * When this is non-null, the receiver matches discovered devices by this address, ignoring
     * case, instead of by name prefix.
     */
    volatile String targetAddress = null;
    
	/**
	 * Returns the first paired device whose name equals targetReaderName ignoring case or, when
	 * targetReaderName is null, the first whose name passes isReaderName. It returns null if none
	 * matches, no adapter is obtained, or anything throws. The bonded set's iteration order
	 * decides which of several matching readers is chosen.
	 */
	public static final BluetoothDevice findBondedReaderDevice (final Logger logger, final String targetReaderName)
	{
		BluetoothDevice device = null;
    	try
    	{
	    	BluetoothAdapter bluetoothAdapter = null;
	        try 
	        { 
	        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        } catch (Exception ex1) 
	        { 
		        if ((logger != null) && (logger.isLoggable(Level.ALL)))
		    	{ 
		    		logger.severe ("An exception occurred when trying to retrieve the Bluetooth adapter.");
		    	}
	        	ex1.printStackTrace();
	        	// If the first adapter lookup throws, the thread is given a Looper and the lookup
	        	// is tried once more. A second failure leaves the adapter null, so the method
	        	// returns null.
	        	Looper.prepare();
	        	try 
	 	        { 
	 	        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 	        } catch (Exception ex2) 
	 	        { 
	 		        if ((logger != null) && (logger.isLoggable(Level.ALL)))
	 		    	{ 
	 		    		logger.severe ("An exception occurred when trying to retrieve the Bluetooth adapter.");
	 		    	}
	 	        	ex2.printStackTrace();
	 	        	bluetoothAdapter = null;
	 	        }	        	
	        }
	    	if (bluetoothAdapter != null)
	    	{ 
		    	// First search for already known devices
		    	final Set<BluetoothDevice> pairedReaders = bluetoothAdapter.getBondedDevices();
		        if (targetReaderName != null)
		        {
			        // Log output is written only when the logger accepts Level.ALL; a null logger
			        // disables logging without failing.
			        if ((logger != null) && (logger.isLoggable(Level.ALL)))
			    	{ 
			    		logger.info ("Connecting to card reader device " + targetReaderName);
			    	}
		        }
		        else
		        if ((logger != null) && (logger.isLoggable(Level.ALL)))
		    	{ 
		    		logger.info ("Searching for bounded card reader devices...");
		    	}
		        // An empty paired set skips the loop, and device stays null.
		        if (pairedReaders.size() > 0)
		        {
			        for (final BluetoothDevice v : pairedReaders)
				    	{
					        if ((logger != null) && (logger.isLoggable(Level.ALL)))
					    	{ 
					    		logger.info ("Checking device : " + v.getName() + " @ " + v.getAddress());
					    	}
					        if (targetReaderName == null)
					        {
						    	// Check if the paired device is a card reader
						    	if (isReaderName (v.getName()))
						    	{
							        if ((logger != null) && (logger.isLoggable(Level.ALL)))
							    	{ 
							    		logger.info ("Card reader device found !");
							    	}
									device = v;
									// The first match wins; break stops the loop so later matches
									// are ignored.
									break;
						    	}
					        }
					        else if (targetReaderName.equalsIgnoreCase(v.getName())) 
					    	{
						        if ((logger != null) && (logger.isLoggable(Level.ALL)))
						    	{ 
						    		logger.info ("Card reader device found !");
						    	}
								device = v;
								break;
					    	}
		
				    	}
			    	}
	    	}
    	} 
    	catch (Exception ex) 
    	{
    		// Any exception, for example from getBondedDevices, yields null instead of propagating
    		// to the caller.
    		device = null;
    		ex.printStackTrace();
    	}
       	return device;
	}

	/**
	 * Collects the names of all paired devices that pass isReaderName, in the bonded set's
	 * iteration order. Unlike findBondedReaderDevice, it takes the adapter from the caller and
	 * returns an empty list when that adapter is null. Duplicate names are kept as separate
	 * entries.
	 */
	public static final List<String> listBondedReaders (final Logger logger, final BluetoothAdapter bluetoothAdapter)
	{
		final List<String> result = new ArrayList<String>();
		try 
		{
			if (bluetoothAdapter != null) 
			{
				// First check if there is any paired device
				final Set<BluetoothDevice> pairedReaders = bluetoothAdapter.getBondedDevices();
		    	// Computed once, so the loop does not query the logger again for each device.
		    	final boolean debug_on = (logger != null) && (logger.isLoggable(Level.ALL));
		        if (debug_on)
		    	{ 
		    		logger.info ("Searching for bounded card reader devices...");
		    	}
		        if (pairedReaders.size() > 0)
		        {
			    	for (BluetoothDevice v : pairedReaders)
			    	{
				        if (debug_on)
				    	{ 
				    		logger.info ("Checking device : " + v.getName() + " @ " + v.getAddress());
				    	}
				    	// Check if the paired device is a card reader
				    	if (isReaderName (v.getName()))
				    	{
					        if (debug_on)
					    	{ 
					    		logger.info ("Eligible card reader device found: " + v.getName());
					    	}
							result.add(v.getName());
				    	}
		
			    	}
			    }
			} 
		}	
		catch (Exception ex) 
		{
			// Because result is filled in place, names gathered before the exception are still
			// returned.
			if (logger != null)
			{
				logger.severe("Exception catched by Examplepay : " + ex.getMessage());
			}
		}
       	return result;
	}
	
	/**
	 * Case-sensitive prefix test on a device name; a null name returns false. For example, "SPm3X"
	 * passes, and "spm2-1" fails on case. Both paired-device lookups and DiscoveryReceiver call
	 * this method, so adding a prefix here widens all three searches.
	 */
	static final boolean isReaderName (final String name)
	{
		// A bit empirical, we filter the paired devices on their name...
		if ((name != null) 
		&&  (
			(name.startsWith("PosMate-")) 
		||  (name.startsWith("SPm2-")) 
		||  (name.startsWith("SPm3")) 
		||  (name.startsWith("SPm20-")) 
		||  (name.startsWith("Lecteur-")) 
		||  (name.startsWith("dilizi"))
		||  (name.startsWith("NEP-"))
		)) 
		{
			return true;
		}
		return false;
	}

	/**
	 * Searches for the device at bluetoothAddress, or for a reader name when the address is null,
	 * then starts pairing with it. It returns null when nothing matched, discovery did not start,
	 * or createBond returned false. A device whose bonding ended in BOND_NONE is still returned,
	 * so its bond state says whether pairing succeeded.
	 */
	public final synchronized BluetoothDevice discoverDevice (final Logger logger, final Context context, final String bluetoothAddress)
    {
    	// Every flag, the found device and the target are reset per call, so nothing of an
    	// earlier search on this instance is kept.
    	deviceFound = false;
    	discoveryFinished = false;
    	bonded = false;
    	notBonded = false;
    	foundDevice = null;
    	targetAddress = bluetoothAddress;
    	try 
    	{
	        // Register for broadcasts when a device is discovered
	        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    	// One receiver is registered under three filters; the single unregisterReceiver call
	    	// in finally removes all three.
	    	context.registerReceiver(receiver, filter1);
	    
	        // Register for broadcasts when discovery has finished
	        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    	context.registerReceiver(receiver, filter2);

	    	IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	    	// Don't forget to unregister yourself later
	    	context.registerReceiver(receiver, filter3);

	    	BluetoothAdapter bluetoothAdapter = null;
	        try 
	        { 
	        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        } catch (Exception ex1) 
	        { 
		        if ((logger != null) && (logger.isLoggable(Level.ALL)))
		    	{ 
		    		logger.severe ("An exception occurred when trying to retrieve the Bluetooth adapter.");
		    	}
	        	ex1.printStackTrace();
	        	Looper.prepare();
	        	try 
	 	        { 
	 	        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 	        } catch (Exception ex2) 
	 	        { 
	 		        if ((logger != null) && (logger.isLoggable(Level.ALL)))
	 		    	{ 
	 		    		logger.severe ("An exception occurred when trying to retrieve the Bluetooth adapter.");
	 		    	}
	 	        	ex2.printStackTrace();
	 	        	bluetoothAdapter = null;
	 	        }	        	
	        }
	        
	      // Start Discovery
	    	if (bluetoothAdapter != null) 
			{
				// Any discovery already running is cancelled before startDiscovery is called.
				if (bluetoothAdapter.isDiscovering()) 
				{
					bluetoothAdapter.cancelDiscovery();
				}
			}
	    	if ((bluetoothAdapter != null) && (bluetoothAdapter.startDiscovery() == true))
	        {
		        // There is no timeout. The loop ends only when the receiver reports a match or the
		        // adapter broadcasts that discovery finished. An interruption is printed, and the
		        // waiting continues.
		        while (deviceFound == false
		        &&     discoveryFinished == false)
		        try {Thread.sleep(500);} catch (InterruptedException ex) {ex.printStackTrace();}
		        
		        if (deviceFound == true)
		        {
			        if ((logger != null) && (logger.isLoggable(Level.ALL)))
			    	{ 
			    		logger.info ("New device discovered: " + foundDevice.getName());
			    	}
		        }
		        else
		        if (discoveryFinished == true)
		        {
			        if ((logger != null) && (logger.isLoggable(Level.ALL)))
			    	{ 
			    		logger.info ("Discovery finished.");
			    	}
		        }
		        
				// Discovery is stopped so that the scan does not keep running while the found
				// device is being bonded.
				if (bluetoothAdapter.isDiscovering()) 
				{
					bluetoothAdapter.cancelDiscovery();
				}
		        
		        if (foundDevice != null)
		        {
			        if ((logger != null) && (logger.isLoggable(Level.ALL)))
			    	{ 
			    		logger.info ("Bonding discovered device...");
			    	}
			    	// A true result from createBond means only that pairing has started. The
			    	// outcome arrives later as a bond-state broadcast.
			    	boolean bondingSeemsOk = foundDevice.createBond();		
		
			    	if (bondingSeemsOk)
			    	{
		        		// wait for bonding...
				        while (bonded == false
						&&     notBonded == false)
				        try {Thread.sleep(500);} catch (InterruptedException ex) {ex.printStackTrace();}
			    	}
			    	else
			    	{
				        if ((logger != null) && (logger.isLoggable(Level.ALL)))
				    	{ 
				    		logger.severe ("Failed to start the bonding (pairing) process with the device: " + foundDevice);
				    	}
				    	// Clearing foundDevice makes the method return null.
				    	foundDevice = null;
			    	}
		        }
		        
			}
	    	else
	    	{
	    		// The method still waits 2 s when there is no adapter or discovery did not start.
	    		// It then returns null, because foundDevice was reset at entry.
	    		Thread.sleep(2000); // attend quand meme 2s 
	    	}
	        
	        if ((logger != null) && (logger.isLoggable(Level.ALL)))
	    	{ 
	    		logger.info ("deviceBonded : " + bonded + " ; deviceNotBonded: " + notBonded);
	    	}
       
    	} catch (Exception ex3) 
        { 
        	// The exception is swallowed, and the method returns whatever foundDevice holds at
        	// that point.
        	ex3.printStackTrace();
        }
    	finally
    	{
	        // This runs on every exit path, so the receiver is removed at the end of each search.
	        context.unregisterReceiver(receiver);
    	}
        
        return foundDevice; // can return null...
    }  

     /**
      * Each finder has its own receiver bound to it, so callbacks write only this instance's
      * fields.
      */
     private final BroadcastReceiver receiver = new DiscoveryReceiver(this);


}

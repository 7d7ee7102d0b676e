/*
 * Turns Bluetooth broadcasts into the state of one BluetoothDeviceFinder. A discovered device that
 * matches the finder's target address, or a reader name when no address is set, becomes the found
 * device. Discovery-finished and bond-state broadcasts set the flags that end the finder's two
 * waits.
 */
package app.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver
extends BroadcastReceiver
{
	private BluetoothDeviceFinder finder;
	
	DiscoveryReceiver (final BluetoothDeviceFinder finder)
	{
		super();
		this.finder = finder;
	}

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action))
        {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null)
            {
            	// If several devices match before the finder reads the result, each later match
            	// overwrites foundDevice.
            	if (finder.targetAddress != null)
	        	{
            		if (device.getAddress().equalsIgnoreCase(finder.targetAddress))
            		{
            			// When discovery finds the targetAddress
            			finder.deviceFound = true;
            			finder.foundDevice = device;
            		}
	        	}
	        	else
	        	{
            	// A bit empirical, we filter the discovered devices on their name...
	            	if (BluetoothDeviceFinder.isReaderName(device.getName()))
	            	{
	
	                // When discovery finds a device
	                {
	                	finder.deviceFound = true;
	                	finder.foundDevice = device;
	                }
	            	}
	        	}
            }
        }
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
        {
    		finder.discoveryFinished = true;
            // When discovery is finished
        }
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) 
        {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // BOND_BONDING sets nothing, so the finder keeps waiting; only the final states
            // BOND_BONDED and BOND_NONE set a flag.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    // Bonding...
                    break;
                case BluetoothDevice.BOND_BONDED:
                	finder.bonded = true;
                    break;
                case BluetoothDevice.BOND_NONE:
                	finder.notBonded = true;
                    break;
            }
        }
    }
}

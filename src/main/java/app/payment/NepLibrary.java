package app.payment;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import ui.MessageListener;

/**
 * Java implementation of the message library interface
 */
public final class NepLibrary
{
	/**
	 * Static fields are shared by every NepLibrary instance.
	 */
	public static MessageListener messageListener;
	
	public static Context appContext;

	/** Used under the hood : PhysicalInterface * */
	public Transport physicalInterface = null;

	/** Used under the hood : MessageProxy platform */
	public MessageProxy proxy = null;

	/** Used under the hood : List of message created */
	public final Map<Long, NepMessage> messages = new HashMap<>();

	/** Used under the hood : last connection string passed to initLibrary */
	private String connectionString = null;


	/**
	 * initializes library
	 * @param connectionString Connection parameters
	 * @return Operation status : 1 on success or if already initialized with the same parameters, 0 or negative value on error
	 */
	public final int initLibrary(String connectionString)
	{
		// skips init if already done with same parameters
		if (this.connectionString != null && proxy != null && this.connectionString.contentEquals(connectionString) && physicalInterface != null)
		{
			// Reuse happens only when the string matches and both the proxy and the transport
			// exist. Otherwise everything is reopened.
			NepLogger.instance.warning("InitNepLib() already running");
			return 1;
		}
		// we have to change connection parameters
		this.connectionString = connectionString;
				
		// The string is stored before opening, even if opening fails. A later call with the same
		// string still retries, because the proxy is then null.
		NepLogger.instance.info("InitNepLib() called with " + connectionString);

		// first we close all
		closeLibrary();

		int r;

		// The close above also discards every created message, so ids obtained before this call no
		// longer resolve.
		if (connectionString.contentEquals("COM"))
		{
			NepLogger.instance.severe("InitNepLib() Search for Serial Port NOT YET DONE !!!");
			r = 0;
		}
		else if (connectionString.startsWith("BT") || connectionString.startsWith("USB"))
		{
			// open the physical resource (USB by default, or BT if USB fails)
			try
			{
				// USB is tried first even for "BT" strings. Bluetooth is tried only when USB
				// returns 0 or less and the string starts with "BT".
				physicalInterface = new UsbTransport();
				r = physicalInterface.open(connectionString);
				if (r <= 0 && connectionString.startsWith("BT"))
				{
					physicalInterface.close();
					physicalInterface = new BluetoothSppTransport();
					r = physicalInterface.open(connectionString);
				}
			}
			catch (Exception e)
			{
				// handle USB card reader
				if (e.getMessage() != null && e.getMessage().contains("USB_PAX"))
				{
					// Only an exception whose message contains "USB_PAX" switches to the card
					// reader. Any other exception is rethrown to the caller.
					physicalInterface = new UsbCardReaderThread();
					r = physicalInterface.open(connectionString);
				}
				else throw e;
			}
		}
		else if (connectionString.startsWith("btspp://"))
		{
			if (!connectionString.contains("authenticate"))
			{
				connectionString += ":1;authenticate=false;encrypt=false;master=false";
			}
			physicalInterface = new BluetoothSppTransport();
			r = physicalInterface.open(connectionString);
		}
		else if (connectionString.contains(":"))
		{
			physicalInterface = new TcpTransport();
			r = physicalInterface.open(connectionString);
		}
		else
		{
			NepLogger.instance.severe("InitNepLib() Serial Port NOT YET DONE !!!");
			r= 0;
		}
		
		// open applicative proxy
		if (r > 0)
			proxy = new MessageProxy(physicalInterface, false);
		else
		{
			// release the physical interface
			if (physicalInterface != null)
			{
				// On failure the transport is closed and dropped, so sendMessage returns -1 until
				// an init succeeds.
				physicalInterface.close();
				physicalInterface = null;
			}
		}

		NepLogger.instance.info("InitNepLib() returned " + r);
		return r;
	}

	public final int closeLibrary()
	{
		NepLogger.instance.info("CloseNepLib() called");

		// stop proxy
		if (proxy != null)
		{
			NepLogger.instance.info("CloseNepLib() Proxy deletion needed");
			// The proxy is stopped before the transport it uses is closed.
			proxy.stop();
			proxy = null;
		}

		// close physical interface
		if (physicalInterface != null)
		{
			NepLogger.instance.info("CloseNepLib() Physical interface deletion needed");
			physicalInterface.close();
			physicalInterface = null;
		}

		// Messages never freed are counted in the log, then discarded.
		if (!this.messages.isEmpty())
			NepLogger.instance.warning("CloseNepLib() Message not freed found :" + messages.size());

		// clear messages that may exist
		this.messages.clear();
		
		// Closing always reports success.
		int r = 1;

		NepLogger.instance.info("CloseNepLib() returned " + r);
		return r;
	}

	public final int sendMessage(long message)
	{
		// The guard avoids building the log string when FINE is disabled.
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("SendNepMessage() called with " + message);

		int r;

		// test physical interface
		if (physicalInterface == null)
		{
			NepLogger.instance.severe("SendNepMessage() library not initialized step 1");
			r = -1;
		}
		else
		// test proxy
		if (proxy == null)
		{
			NepLogger.instance.severe("SendNepMessage() library not initialized step 2");
			r = -1;
		}
		else
		{
			NepMessage m = messages.get(message);
			if (m == null)
			{
				NepLogger.instance.severe("SendNepMessage() message not found");
				r = -1;
			}
			else
			{
				NepLogger.instance.info("Message to send : " + m.buffer);
				// The proxy's result is returned unchanged.
				r = proxy.send(m);
			}
		}

		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("SendNepMessage() returned " + r);
		return r;
	}

	/**
	 * Create a NepMessage object
	 * @return New message id created
	 */
	public final long createMessage()
	{
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("CreateNepMessage() called");

		NepMessage m = new NepMessage();
		// The id is the message hashCode widened to long, so it may be negative. The same value is
		// both the map key and the return value.
		messages.put((long)m.hashCode(), m);

		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("CreateNepMessage() returned " + m);

		return m.hashCode();
	}

	/**
	 * Sets field
	 * @param message Message id
	 * @param path Field path
	 * @param value Field value
	 * @return Operation status: 1 for success, 0 or negative value on error
	 */
	public final int setField(long message, String path, String value)
	{
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("SetNepField() called with " + message + " " + path + " " + value);

		int r;
		NepMessage m = messages.get(message);
		// An unknown id gives -1. Otherwise the message's own result is returned.
		if (m == null)
			r = -1;
		else
			r = m.setField(path, value);

		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("SetNepField() returned " + r);

		return r;
	}

	/**
	 * Gets field
	 * @param message The message where is the field to get's model id
	 * @param path The model path of the field to get's value 
	 * @return The specified field value if found, null otherwise
	 */
	public final String getField(long message, String path)
	{
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("getNepField() called with " + message + " " + path);

		NepMessage m = messages.get(message);
		if (m == null)
		{
			NepLogger.instance.severe("GetNepField() message not found");
			return null;
		}

		String answer = m.getField(path);

		if (answer != null)
		{
			if (NepLogger.instance.isLoggable(Level.FINE))
				NepLogger.instance.fine("GetNepField() returned " + answer);
		}
		else
		{
			if (NepLogger.instance.isLoggable(Level.FINE))
				NepLogger.instance.fine("GetNepField() field not found");
		}
		return answer;
	}

	/**
	 * Gets field at specified position
	 * @param messageId The message where is repeatable field to get's value
	 * @param path Model path of field to get's value
	 * @param pos Position of the specified field
	 * @return Field or null if not found
	 */
	public final String getRepeatableField(long messageId, String path, int pos)
	{
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("GetRepeatableNepField() called with " + messageId + " " + path + " " + pos);

		NepMessage m = messages.get(messageId);
		if (m == null)
		{
			NepLogger.instance.severe("GetRepeatableNepField() message not found");
			return null;
		}

		String answer = m.getFieldAt(path, pos);

		if (answer != null)
		{
			if (NepLogger.instance.isLoggable(Level.FINE))
				NepLogger.instance.fine("GetRepeatableNepField() returned" + answer);
		}
		else
		{
			if (NepLogger.instance.isLoggable(Level.FINE))
				NepLogger.instance.fine("GetRepeatableNepField() field not found");
		}
		return answer;
	}

	/**
	 * Delete a NepMessage object previously created with a CreateNepMessage call.
	 * @param message Message id
	 * @return Operation status : 1 for success, 0 or negative value on error
	 */
	public final int freeMessage(long message)
	{
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("FreeNepMessage() called with " + message);

		int r;
		// Unknown or already freed ids give -1, so freeing twice fails the second time.
		if (messages.remove(message) == null)
		{
			NepLogger.instance.severe("FreeNepMessage() message not found");
			r = -1;
		}
		else r = 1;
		
		if (NepLogger.instance.isLoggable(Level.FINE))
			NepLogger.instance.fine("FreeNepMessage() returned " + r);
		return r;
	}
}

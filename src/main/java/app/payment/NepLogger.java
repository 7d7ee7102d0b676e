package app.payment;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to trace library activity
 */
public final class NepLogger extends Logger
{
	private static Logger delegate;
	
	/**
	 * Shared instance (it simply delegates if corresponding level is activated)
	 */
	public static final NepLogger instance = new NepLogger();

	/**
	 * Public constructor
	 */
	public NepLogger()
	{
		// An anonymous logger with no resource bundle.
		super(null, null);
	}
	
	/** Cached date and time fields */
	private static int year, month, day, hour, minute, second, millisecond;
	
	/** Buffer filled while memory logging is enabled */
	private static final StringBuilder memoryBuffer = new StringBuilder();

	/** Buffer filled while capture is enabled */
	private static final StringBuilder captureBuffer = new StringBuilder();

	/** Handle log level */
	private static boolean memoryEnabled = false, captureEnabled = false;

	/** Prepares captured date time string*/
	private static final Calendar calendar = Calendar.getInstance(), cachedCalendar = (Calendar)calendar.clone();

	static
	{
		cachedCalendar.setTimeInMillis(System.currentTimeMillis());
	}
	
	/** Limits calendar refreshes */
	private static long lastTime = 0;
	
	/**
	 * Once a buffer exceeds 500000 characters it is emptied completely before the new message is
	 * added. Older text is dropped, not trimmed.
	 */
	private static final synchronized void appendToBuffers(String message)
	{
		if (memoryEnabled)
		{
			if (memoryBuffer.length() > 500000)
				memoryBuffer.setLength(0);
			appendTimestamped(memoryBuffer, message);
		}
		if (captureEnabled)
		{
			if (captureBuffer.length() > 500000)
				captureBuffer.setLength(0);
			appendTimestamped(captureBuffer, message);
		}
	}

	/**
	 * Static synchronized, so one class-wide lock guards the cached date fields and lastTime. Both
	 * buffers are trimmed, appended, read and cleared under this lock.
	 */
	private static final synchronized void appendTimestamped(StringBuilder buffer, String message)
	{
		long t = System.currentTimeMillis();
		
		// Calendar fields are recomputed only when the millisecond value changes. Messages in the
		// same millisecond reuse them.
		if (lastTime != t)
		{
			Calendar c = cachedCalendar;
			c.setTimeInMillis(t);
			
			lastTime = t;
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH starts at 0, so 1 is added to get months 1 to 12.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
			second = c.get(Calendar.SECOND);
			millisecond = c.get(Calendar.MILLISECOND);
		}

		// Each entry starts on a new line with a bracketed time stamp. Month 3, hour 9 and
		// millisecond 7 give "/03/", "09:" and ".007".
		buffer
			.append('\r').append('\n').append('[')
			.append(year).append('/');
		
		if (month < 10) buffer.append('0');
		buffer.append(month).append('/');
		
		if (day < 10) buffer.append('0');
		buffer.append(day)
			.append(' ');
		
		if (hour < 10) buffer.append('0');
		buffer.append(hour)
			.append(':');
		
		if (minute < 10) buffer.append('0');
		buffer.append(minute)
			.append(':');
		
		if (second < 10) buffer.append('0');
		buffer.append(second)
			.append('.');

		// Milliseconds are padded to three digits: 7 gives "007" and 45 gives "045".
		if (millisecond < 100)
		{
			buffer.append('0');
			if (millisecond < 10) buffer.append('0');
		}
		
		buffer.append(millisecond).append(']')
			.append(message);
	}
	
	/**
	 * Sets the delegated Logger
	 * @param newDelegate The delegate to be set
	 */
	public static final void setDelegate(Logger newDelegate)
	{
		// Delegating to a NepLogger would send messages back into this class. A named logger with
		// the same level is used instead.
		if (newDelegate instanceof NepLogger)
		{
			// avoids recursion
			delegate = Logger.getLogger("logger");
			delegate.setLevel(newDelegate.getLevel());
		}
		else delegate = newDelegate;
		// The level is recomputed whenever the delegate changes.
		updateLevel();
	}
	
	private static int capturedLength = 0;

	/**
	 * Gets traced messages
	 * @return Captured text
	 */
	public static final synchronized String getCaptureText()
	{
		// Remembers how much text was handed out, so clearCaptureText removes only that part and
		// keeps messages added afterwards.
		String text = captureBuffer.toString();
		capturedLength = text.length();
		return text;
	}
	
	/**
	 * Clears buffered messages
	 */
	public static final synchronized void clearCaptureText()
	{
		// If the size limit emptied the buffer in between, it is shorter than capturedLength and
		// nothing is deleted.
		if (capturedLength <= captureBuffer.length())
		{
			captureBuffer.delete(0, capturedLength);
		}
		capturedLength = 0;
	}
	
	public static final void startCapture()
	{
		captureEnabled = true;
		updateLevel();
	}
	
	public static final void stopCapture()
	{
		captureEnabled = false;
		updateLevel();
	}
	
	private static final void updateLevel()
	{
		// While a buffer is enabled, every level passes here. The delegate still filters with its
		// own level. With no buffer and no delegate, logging is off.
		if (memoryEnabled|| captureEnabled)
		{
			instance.setLevel(Level.ALL);
		}
		else if (delegate != null)
		{
			instance.setLevel(delegate.getLevel());
		}
		else instance.setLevel(Level.OFF);
	}
	
	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void fine(String message)
	{
		// Checked against this instance's level, which only updateLevel sets.
		if (isLoggable(Level.FINE))
		{
			Logger d = delegate;
			if (d != null)
				d.fine(message);
			appendToBuffers(message);
		}
	}

	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void finer(String message)
	{
		if (isLoggable(Level.FINER))
		{
			Logger d = delegate;
			if (d != null)
				d.finer(message);
			appendToBuffers(message);
		}
	}

	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void finest(String message)
	{
		if (isLoggable(Level.FINEST))
		{
			Logger d = delegate;
			if (d != null)
				d.finest(message);
			appendToBuffers(message);
		}
	}

	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void info(String message)
	{
		if (isLoggable(Level.INFO))
		{
			Logger d = delegate;
			if (d != null)
				d.info(message);
			appendToBuffers(message);
		}
	}

	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void severe(String message)
	{
		if (isLoggable(Level.SEVERE))
		{
			Logger d = delegate;
			if (d != null)
				d.severe(message);
			appendToBuffers(message);
		}
	}

	/**
	 * Delegate message to the delegated Logger
	 */
	@Override
	public final void warning(String message)
	{
		if (isLoggable(Level.WARNING))
		{
			Logger d = delegate;
			if (d != null)
				d.warning(message);
			appendToBuffers(message);
		}
	}
}

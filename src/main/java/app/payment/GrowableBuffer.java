package app.payment;

import java.util.Arrays;

/**
 * Byte array that grows as bytes are appended. Only the first length bytes are in use.
 */
public final class GrowableBuffer
{
	public byte[] bytes = new byte[64];
	public int length = 0;

	public void append(byte b)
	{
		ensureRoom(1);
		bytes[length++] = b;
	}

	public void append(byte[] data)
	{
		ensureRoom(data.length);
		System.arraycopy(data, 0, bytes, length, data.length);
		length += data.length;
	}

	/**
	 * Appends one byte per char, its low 8 bits.
	 */
	public void append(String text)
	{
		ensureRoom(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			bytes[length++] = (byte) text.charAt(i);
		}
	}

	private void ensureRoom(int extra)
	{
		if (length + extra > bytes.length)
		{
			bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + extra));
		}
	}
}

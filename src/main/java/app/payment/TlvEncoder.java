package app.payment;

import java.util.Iterator;

/** 
 * Implements TLV format element (eg for private data)
 *
 */
public final class TlvEncoder implements Iterable<TlvElement>
{
	public GrowableBuffer buffer;
	
	/**
	 * Default constructor
	 */
	public TlvEncoder()
	{
		buffer = new GrowableBuffer();
	}

	private int appendLongTlv(String hexaTag, long aLong)
	{
		try
		{
			// Decimal digits are written as hex nibbles: 1234 gives bytes 12 34, and 123 is padded
			// to "0123", giving 01 23.
			String value = Long.toString(aLong).replace(" ", "");
			
			// odd length gets a leading 0
			if (value.length() % 2 == 0)
			{
				return appendTlv(hexaTag, value);
			}
			else
			{
				return appendTlv(hexaTag, "0" + value);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Append boolean field with BER-TLV encoding
	 * @param hexaTag Field tag
	 * @param aBool Field value
	 * @return 1 if append succeed -1 if not.
	 */
	private int appendBooleanTlv(String hexaTag, Boolean aBool)
	{
		// A null Boolean is rejected before anything is appended.
		if (aBool == null)
		{
			return -1;
		}

		try
		{
			if (aBool)
			{
				// True is encoded as the single byte 01, false as 00.
				return appendTlv(hexaTag, "01");
			}
			else
			{
				return appendTlv(hexaTag, "00");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Appends field with BER-TLV encoding
	 * @param hexaTag Field tag
	 * @param hexaValue Field value
	 * @return 1 if append succeed -1 if not.
	 */
	private int appendTlv(String hexaTag, String hexaValue) // TLV format (BER)
	{
		// Odd-length tags or values cannot form whole bytes, so they are rejected before anything
		// is written.
		if (hexaValue == null || hexaValue.length() % 2 == 1 || hexaTag == null || hexaTag.length() % 2 == 1)
		{
			return -1;
		}

		// hexaTag is a tag (typically up to 2 bytes)
		buffer.append(Crc16.hexToBytes(hexaTag));

		// Length is the data length in bytes ("1", "2" or "3" value)
		int l = hexaValue.length() / 2;
		// Short form below 128 bytes, otherwise 81, 82 or 83 followed by 1 to 3 big-endian length
		// bytes. For example, 300 bytes gives 82 01 2C.
		if (l < 128)
		{
			buffer.append((byte) l);
		}
		else if (l < 256)
		{
			buffer.append((byte) 0x81);
			buffer.append((byte) l);
		}
		else if (l < 65536)
		{
			buffer.append((byte) 0x82);
			buffer.append((byte) (l >> 8));
			buffer.append((byte) l);
		}
		else if (l < 16777216)
		{
			buffer.append((byte) 0x83);
			buffer.append((byte) (l >> 16));
			buffer.append((byte) (l >> 8));
			buffer.append((byte) l);
		}
		else
		{
			return -1;
		}

		// Value is the data itself
		buffer.append(Crc16.hexToBytes(hexaValue));

		return 1;
	}
	
	/**
	 * Appends long field with BER-TLV encoding
	 * @param tag Field tag
	 * @param aLong Field value
	 * @return 1 if append succeed -1 if not.
	 */
	public int appendLongTag(int tag, long aLong)
	{
		// Integer.toHexString drops leading zeros, so a tag such as 0x5 becomes "5", has odd
		// length and is rejected. 0x9F02 gives "9f02".
		return appendLongTlv(Integer.toHexString(tag).replace(" ", ""), aLong);
	}
	
	/**
	 * Appends boolean field with BER-TLV encoding
	 * @param tag Field tag
	 * @param aBool Field value
	 * @return 1 if append succeed -1 if not.
	 */
	public int appendBooleanTag(int tag, Boolean aBool)
	{
		String hexaTag = Integer.toHexString(tag).replace(" ", "");

		return appendBooleanTlv(hexaTag, aBool);
	}
	
	/**
	 * Appends nested TLV elements
	 * @param tag Nested set tag
	 * @param tlvEncoder Nested set
	 * @return 1 if it succeed else function return -1
	 */
	public int appendNestedTag(int tag, TlvEncoder tlvEncoder)
	{
		// The nested encoder's hex output becomes this tag's value.
		return appendTag(tag, tlvEncoder.toString());
	}

	/**
	 * Appends string field with BER-TLV encoding
	 * @param tag Field tag
	 * @param value Field value
	 * @return 1 if append succeed -1 if not.
	 */
	public int appendStringTag(int tag, String value)
	{
		// The same odd-length rule as appendTlv applies to the tag.
		String hexaTag = Integer.toHexString(tag).replace(" ", "");

		if (value == null || hexaTag == null || hexaTag.length() % 2 == 1)
		{
			return -1;
		}

		// hexaTag is a tag (typically up to 2 bytes)
		buffer.append(Crc16.hexToBytes(hexaTag));

		// Length is the data length in bytes ("1", "2" or "3" value)
		int l = value.length();
		if (l < 128)
		{
			buffer.append((byte) l);
		}
		else if (l < 256)
		{
			buffer.append((byte) 0x81);
			buffer.append((byte) l);
		}
		else if (l < 65536)
		{
			buffer.append((byte) 0x82);
			buffer.append((byte) (l >> 8));
			buffer.append((byte) l);
		}
		else if (l < 16777216)
		{
			buffer.append((byte) 0x83);
			buffer.append((byte) (l >> 16));
			buffer.append((byte) (l >> 8));
			buffer.append((byte) l);
		}
		else
		{
			return -1;
		}


		// Value is the data itself
		buffer.append(value);

		return 1;
	}

	/**
	 * Appends field with BER-TLV encoding
	 * @param tag Field tag
	 * @param value Field value
	 * @return 1 if append succeed -1 if not.
	 */
	public int appendTag(int tag, String value)
	{
		String hexaTag = Integer.toHexString(tag).replace(" ", "");
		return appendTlv(hexaTag, value);
	}
	
	/**
	 * Gets encoded data as a hexadecimal string
	 * @return Hexadecimal string representing serialized data
	 */
	public String toString()
	{
		// Only the first length bytes are used. Capacity beyond length is ignored.
		return Crc16.toHex(buffer.bytes, 0, buffer.length);
	}

	/**
	 * 
	 * @see Iterable#iterator()
	 */
	@Override
	public Iterator<TlvElement> iterator()
	{
		// Each call returns a new iterator over this encoder.
		return new TlvIterator<TlvElement>(this);
	}
}

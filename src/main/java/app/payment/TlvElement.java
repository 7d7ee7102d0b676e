package app.payment;

/** 
 * Single node TLV element
 */
public final class TlvElement
{
	public int tag;
	public byte[] value;
	/**
	 * Public and unchecked. Nothing here ties length to value.length.
	 */
	public int length;
}

/*
 * Decodes a TlvEncoder's buffer one tag-length-value element per next() call, starting at byte 0.
 * Each call reads the tag, then the length, then copies that many value bytes and moves position
 * past them, so position stays at the next element's first byte. Malformed or truncated input
 * throws NoSuchElementException with "Bad format".
 */
package app.payment;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class TlvIterator<T> implements Iterator<T> {
    private TlvEncoder source;
    private int position;

    TlvIterator(TlvEncoder encoder) {
        source = encoder;
        position = 0;
    }

    @Override
    public boolean hasNext() {
        return position < source.buffer.length;
    }

    @Override
    public T next() {
        if (position >= source.buffer.length)
            throw new NoSuchElementException();

        TlvElement result = new TlvElement();

        // Tag
        result.tag = readByte();

        // Multi-byte tag
        if ((result.tag & 0x1F) == 0x1F) {
            // Low five bits all set mark a multi-byte tag, and the next byte is appended; e.g.
            // 0x9F then 0x02 gives 0x9F02. Bit 0x80 of each added byte asks for one more, up to
            // four bytes.
            result.tag = result.tag << 8 | readByte();

            // Checks for more than 2 bytes tag
            if ((result.tag & 0x80) == 0x80) {
                result.tag = result.tag << 8 | readByte();

                // Fourth tag byte; a fifth one is not allowed
                if ((result.tag & 0x80) == 0x80) {
                    result.tag = result.tag << 8 | readByte();

                    if ((result.tag & 0x80) == 0x80)
                        throw new NoSuchElementException("Bad format");
                }
            }
        }

        // Length
        result.length = readByte();
        // Long form: the low seven bits count the big-endian length bytes that follow; e.g. 0x82
        // 0x01 0x00 gives 256.
        if (result.length > 0x7F) {
            int nbLength = result.length & 0x7F;
            if (nbLength > 4)
                throw new NoSuchElementException("Bad format");
            result.length = 0;
            for (int i = 0; i < nbLength; ) {
                result.length |= readByte() << (8 * (nbLength - ++i));
            }
        }

        // A four-byte length with its top bit set is negative and is rejected here, as is a value
        // longer than the bytes left.
        if (result.length < 0 || result.length > source.buffer.length - position)
            throw new NoSuchElementException("Bad format");

        // Value
        result.value = new byte[result.length];
        System.arraycopy(source.buffer.bytes, position, result.value, 0, result.length);
        position += result.length;

        return (T) result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private int readByte() {
        if (position >= source.buffer.length)
            throw new NoSuchElementException("Bad format");
        // Masking turns the signed byte into 0..255 before it is shifted into a tag or length.
        return 0xFF & source.buffer.bytes[position++];
    }
}

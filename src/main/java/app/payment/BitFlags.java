package app.payment;

/** Bit flags. */
public final class BitFlags {

  public long bits = 0L;

  // Sets the bit for a 1-based index; valid indexes are 1 to 63.
  public final BitFlags setFlag(int index) {
    // Index 64 is rejected, so the top bit of the long is never set.
    if (index <= 0 || index > 63) {
      throw new IndexOutOfBoundsException();
    } else {
      // Shifting a long avoids int wrap-around above index 32. setFlag(1) then setFlag(3) gives
      // bits 5.
      bits |= 1L << (index - 1);
    }
    return this;
  }
}

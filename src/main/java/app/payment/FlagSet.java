package app.payment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Set of transaction status flags stored as bits (see TransactionStatus). */
public final class FlagSet implements Iterable<TransactionStatus> {

  /**
   * Twenty bytes allow categories 1 to 20. Any other category makes isSet throw
   * ArrayIndexOutOfBoundsException.
   */
  private byte[] bits = new byte[20];

  /**
   * The order follows TransactionStatus.copyValues().
   */
  public final List<TransactionStatus> getSetFlags() {
    List<TransactionStatus> list = new ArrayList<>();
    for (TransactionStatus flag : TransactionStatus.copyValues()) {
      if (isSet(flag)) {
        list.add(flag);
      }
    }

    return list;
  }

  /**
   * Checks the bit selected by the flag's code (1 to 7, any other code the highest bit) in the
   * byte of its 1-based category.
   */
  public final boolean isSet(TransactionStatus flag) {
    // Code n tests mask 2^(n-1), so code 5 tests 16. Codes 0, negative or above 7 all test the 128
    // bit.
    switch (flag.code) {
      case 1:
        if ((bits[flag.category - 1] & 1) != 0) {
          return true;
        } else {
          break;
        }
      case 2:
        return (bits[flag.category - 1] & 2) != 0;
      case 3:
        return (bits[flag.category - 1] & 4) != 0;
      case 4:
        return (bits[flag.category - 1] & 8) != 0;
      case 5:
        return (bits[flag.category - 1] & 16) != 0;
      case 6:
        return (bits[flag.category - 1] & 32) != 0;
      case 7:
        return (bits[flag.category - 1] & 64) != 0;
      default:
        if ((bits[flag.category - 1] & 128) != 0) {
          return true;
        } else {
          break;
        }
    }

    return false;
  }

  /** Iterator over the flags of this set. */
  @Override
  public final Iterator<TransactionStatus> iterator() {
    return new FieldListIterator<TransactionStatus>(this);
  }

  @Override
  public final String toString() {
    return Crc16.toHex(bits);
  }
}

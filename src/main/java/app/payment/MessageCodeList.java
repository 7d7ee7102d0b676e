package app.payment;

import java.util.ArrayList;
import client.PaymentClient;

/** List of codes for processed messages. */
public final class MessageCodeList extends ArrayList<Integer> {

  /**
   * The client argument is ignored, and the list always starts with the single code 104.
   */
  public MessageCodeList(PaymentClient client) {
    add(104);
  }
}

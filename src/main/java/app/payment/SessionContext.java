/*
 * Holds no state; the constructor ignores both its client and status arguments.
 */
package app.payment;

import client.PaymentClient;

public final class SessionContext {

  public SessionContext(PaymentClient client, String status) {
  }
}

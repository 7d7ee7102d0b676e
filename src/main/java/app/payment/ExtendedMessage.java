package app.payment;

import protocol.Payload;
import protocol.ServiceRequest;

/** Payload carrying values, options and a service request. */
public final class ExtendedMessage implements Payload {

  public ServiceRequest requestKind;

  public String primaryValue;

  public String secondaryValue;

  public String label;

  public int sequence;

  /**
   * Fields are never checked, and options may be null.
   */
  public String[] options;
}

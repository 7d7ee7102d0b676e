package app.payment;

import model.Payload;
import model.ServiceRequest;

/** Payload carrying values, options and a service request. */
public final class ExtendedMessage implements Payload {

  public ServiceRequest serviceRequest;

  public String login;

  public String password;

  public String objectIdentifier;

  public int viewType;

  /**
   * Fields are never checked, and serverUrls may be null.
   */
  public String[] serverUrls;
}

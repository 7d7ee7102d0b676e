package app.payment;

import messages.Payload;
import messages.ServiceRequest;

/** 
 * Notification request
 */
public final class NotificationRequest implements Payload
{
	/** Sender */
	public String sender;

	/** EMAIL, SMS */
	public NotificationChannel channel;

	/** Destination address corresponding to channel (email address, mobile phone number, ...) */
	public String to;

	/** Target ticket */
	public ServiceRequest target;

	/** Message subject */
	public String subject;

	/** Message body */
	public String body;

	/** Enabled options */
	public String[] options;
}

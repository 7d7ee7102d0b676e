package app.payment;

import model.Payload;
import model.ServiceRequest;

/** 
 * Notification request
 */
public final class NotificationRequest implements Payload
{
	/** Sender */
	public String login;

	/** EMAIL, SMS */
	public NotificationChannel channel;

	/** Destination address corresponding to channel (email address, mobile phone number, ...) */
	public String recipient;

	/** How the server URLs are used */
	public ServiceRequest serviceRequest;

	/** Sender password */
	public String password;

	/** What to send, "type;value" */
	public String content;

	/** Web service URLs */
	public String[] serverUrls;
}

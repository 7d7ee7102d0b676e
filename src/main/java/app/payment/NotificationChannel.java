package app.payment;

/** 
 * Channels available for notifications
 */
public enum NotificationChannel
{
	/**
	 * The two channels a NotificationRequest can use.
	 */
	SMS,
	EMAIL;
}

package app.payment;

import app.message.MessageType;

/**
 * Shared defaults: timeoutMillis is 90 * 1000 = 90000 ms; both fields are mutable statics.
 */
public final class TransactionTypeNames {

	/**
	 * 90 seconds timeout
	 */
	public static int timeoutMillis = 90 * 1000;

	/** Target id of the next request built, counted up by RequestBuilder */
	public static int nextRequestId = 1;

	public static final String initialReservationType = MessageType.INITIAL_RESERVATION.toString();

	public static final String refundType = MessageType.REFUND.toString();

	public static final String reversalType = MessageType.REVERSAL.toString();
}

package app.payment;

/** 
 * Transaction types, each with its numeric code
 */
public enum TransactionType2
{
	/**
	 * Codes run from 0 to 23 in declaration order, so each code equals ordinal(). Inserting or
	 * reordering constants breaks that match.
	 */
	UNKNOWN(0),
	LOGIN(1),
	REPRINTLASTTRS(2),
	RECONCILIATION(3),
	REMOTEPARAMETERIZATION(4),
	DEBIT(5),
	REFUND(6),
	REVERSAL(7),
	ABANDON(8),
	INTERACTION_POSDISPLAY(9),
	INTERACTION_POSQUESTION(10),
	INTERACTION_POSENTRY(11),
	INTERACTION_POSMENU(12),
	INTERACTION_POSPRINT(13),
	REPORT(14),
	LOGOUT(15),
	STATUS(16),
	LAST_TRANSACTION(17),
	INITIAL_RESERVATION(18),
	INTERACTION_EFTDISPLAY(19),
	ONE_TIME_RESERVATION(20),
	CLOSURE(21),
	DEBIT_X_TIMES(22),
	ADVICE_DEBIT(23);

	private final int code;

	TransactionType2(final int code)
	{
		this.code = code;
	}

	/**
	 * Gets TransactionType enum values
	 * @return TransactionType enum values array
	 */
	public static TransactionType2[] allValues()
	{
		// Callers get their own array, so changing it does not affect the enum.
		return TransactionType2.values().clone();
	}
}

package app.payment;

/**
 * Defines the existing types of transactions
 */
public enum TransactionType {

	/** Unkwown operation */
	UNKNOWN(0x00),
	/** Debit */
	DEBIT(0x01),
	/** Reversal of debit */
	REVERSAL_DEBIT(0x02),
	/** Credit */
	CREDIT(0x03),
	/** Reversal of credit */
	REVERSAL_CREDIT(0x04),
	/** Cash advance */
	CASH_ADVANCE(0x05),
	/** Quasi-cash */
	QUASI_CASH(0x06),
	/** Initial reservation */
	INITIAL_RESERVATION(0x07),
	/** Additional reservation */
	ADDITIONAL_RESERVATION(0x08),
	/** One time reservation */
	ONE_TIME_RESERVATION(0x09),
	/** Closing payment */
	CLOSING_PAYMENT(0x0A),
	/** Complementary payment */
	COMPLEMENTARY_PAYMENT(0x0B),
	/** Proprietary transaction */
	PROPRIETARY(0x0C),
	/** Debit advice */
	ADVICE_DEBIT(0x0D),
	/** Refund advice */
	ADVICE_REFUND(0x0E),
	/** Reversal advice */
	ADVICE_REVERSAL(0x0F),
	/** Advice of a transaction not achieved */
	ADVICE_NONACHIEVED(0x10),
	/** Authorization */
	AUTHORIZATION(0x11),
	/** Differed debit */
	DEBIT_DIFFERED(0x12),
	/** Information */
	INFORMATION(0x13),
	/** No show */
	NO_SHOW(0x14),
	/** Complementary refund */
	COMPLEMENTARY_REFUND(0x15),
	/** Reversal of reservation */
	REVERSAL_RESERVATION(0x16),
	/** Balance */
	BALANCE(0x17),
	/** Reversal of cash advance */
	REVERSAL_CASH_ADVANCE(0x18),
	/** Billing */
	BILLING(0x19),
	/** Reversal of billing */
	REVERSAL_BILLING(0x1A),
	/** Initialisation advice */
	INITIALISATION_ADVICE(0x1B);

	/**
	 * Numeric code of each type. Codes run from 0x00 to 0x1B in declaration order, so each code
	 * equals the constant's ordinal(), e.g. BALANCE is 0x17 = 23.
	 */
	public int code;

	/**
	 * Runs once per constant when the enum class loads.
	 */
	private TransactionType(int code) {
		this.code = code;
	}

}

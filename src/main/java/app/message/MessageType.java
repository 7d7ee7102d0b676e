/*
 * Enumerates the operations a message can carry, from debits, refunds and reservations through
 * reporting, data access and session control, each paired with its wire text.
 */
package app.message;

public enum MessageType {

    DEBIT("Debit"), DEBIT_DIFFERED("Debit_Differed"), REFUND("Refund"),
    REVERSAL("Reversal"), INITIAL_RESERVATION("InitialReservation"),
    ADDITIONAL_RESERVATION("AdditionalReservation"), ONE_TIME_RESERVATION("OneTimeReservation"),
    CLOSING_PAYMENT("ClosingPayment"), COMPLEMENTARY_PAYMENT("ComplementaryPayment"),
    REPRINT("Reprint"), REMOTE_PARAMETERIZATION("RemoteParameterization"), CLOSURE("Closure"),
    RECONCILIATION("Reconciliation"), REPORT("Report"), TRANSACTION_LIST("TransactionList"),
    LOYALTY("Loyalty"), SYSTEM("System"), LOGIN("Login"), LOGOUT("Logout"),
    GET_DATA("GetData"), SET_DATA("SetData"), CREATE_DATA("CreateData"),
    SHUTDOWN("Shutdown"), REPRINT_LAST_TRS("ReprintLastTrs"), ERROR("Error");
    private final String text;

    MessageType(String text) {
        this.text = text;
    }

    /**
     * Returns the wire text rather than the constant name, e.g. DEBIT_DIFFERED gives
     * Debit_Differed and REPRINT_LAST_TRS gives ReprintLastTrs.
     */
    @Override
    public final String toString() {
        return text;
    }

}

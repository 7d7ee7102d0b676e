package model;

/** The kinds of transaction; the Dart side sends the ordinal, so the order stays. */
public enum TransactionKind {
    CREDIT,
    DEBIT,
    DEBIT3xCB,
    DUPLICATE,
    HARDWARE_REPORT,
    SUMMARY_REPORT,
    RECONCILIATION_REPORT,
    VOID,
    VOID3xCB,
    LAST_TRANSACTION,
    REPORT,
    VAD_DEBIT,
    DEBIT_VAD,
    VAD_VOID,
    VOID_VAD,
    VAD_CREDIT,
    CREDIT_VAD,
    CAPTURE_MANUAL,
    CAPTURE,
    ONE_TIME_RESERVATION,
    ADVICE_DEBIT,
    CLOSURE
}

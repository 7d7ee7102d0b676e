package model;

/** What a terminal display is about; the terminal sends the code as MESSAGE_CODE. */
public enum ConnectionKind {
    UNKNOWN(0),
    PIN_ENTRY_PROMPTED(1),
    PLEASE_WAIT(2),
    AUTOR_IN_PROGRESS(3),
    USER_ABORT(4),
    PAYMENT_DECLINED(5),
    BLOCKED_CARD(6),
    AUTOR_ERROR(7),
    PAYMENT_ACCEPTED(8),
    PAYMENT_ACCEPTED_WITH_SIGNATURE(9),
    CREDIT_DECLINED(10),
    REVERSAL_DECLINED(11),
    REMOVE_CARD_PROMPTED(12),
    CARD_REMOVED(13),
    CARD_ENTRY_PROMPTED(14),
    CARD_NOT_YET_VALID(15),
    POSMATE_FIRMWARE_UPDATE(16),
    UPDATING_APPLICATION(17),
    REFERRAL_NUMBER(18),
    RESERVATION_REFERENCE(19),
    LOADING_DATA(20),
    SENDING_NOTIFICATION(21),
    SYLAVEX_SERVER_AUTHENTICATION(22),
    TERMINAL_FILE_LOADING(23),
    TERMINAL_FILE_LOADED(24),
    POSMATE_CONNECTION(25);

    public final int code;

    ConnectionKind(int code) {
        this.code = code;
    }

    /** The kind of a code, UNKNOWN for a code not listed. */
    public static ConnectionKind fromCode(int code) {
        for (ConnectionKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return UNKNOWN;
    }
}

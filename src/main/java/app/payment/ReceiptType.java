package app.payment;

public enum ReceiptType {

    /**
     * code is the 1-based BitFlags index of the receipt, 1 to 63.
     */
    CUSTOMER(1), CUSTOMER_HANDWRITTEN(2), SMS_TICKET(3), MERCHANT(4);
    public final int code;

    ReceiptType(int code) {
        this.code = code;
    }

}

package app.message;

import n6.d_2;
import n6.m;

/**
 * Either identifier may stay null; nothing here requires both.
 */
@m(elements = {"paymentTransactionIdentifier", "merchantTransactionIdentifier"})
public class TransactionIdentifierData {

    @d_2
    public Identifier paymentTransactionIdentifier;
    @d_2
    public Identifier merchantTransactionIdentifier;

}

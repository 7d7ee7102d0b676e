/*
 * Pairs the payment-side and merchant-side identifiers of a transaction, written with the payment
 * identifier first.
 */
package app.message;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = {"paymentTransactionIdentifier", "merchantTransactionIdentifier"})
public class TransactionIdentifierData {

    @Element(required = false)
    public Identifier paymentTransactionIdentifier;
    @Element(required = false)
    public Identifier merchantTransactionIdentifier;

}

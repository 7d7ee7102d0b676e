/*
 * Maps one transaction with Simple XML: status and user as attributes, then context, customer,
 * identifier data, payment data, TLV buffer and parameter file elements, written in the @Order
 * sequence rather than field order.
 */
package app.message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Order(elements = {"context", "customer",
        "transactionIdentifierData", "meanOfPaymentData",
        "additionalTLVBuffer", "parameterFileList"})
@Root
public class Transaction {
    @Element(required = false)
    public TransactionContext context;
    @Element(required = false)
    public MeanOfPaymentData meanOfPaymentData;

    // Inline entries typed as Object; each appears as its own additionalTLVBuffer child.
    @ElementList(inline = true, required = false, entry = "additionalTLVBuffer")
    private List<Object> additionalTlvBuffer = new ArrayList<>();

    @Element(required = false)
    public Customer customer;

    @Attribute(required = false)
    public String status;

    @Attribute(required = false)
    public String user;

    @Element(required = false)
    public TransactionIdentifierData transactionIdentifierData;

    // Each element is a separate parameterFileList child, since inline removes the wrapper.
    @ElementList(inline = true, required = false, entry = "parameterFileList")
    public List<Object> parameterFiles = new ArrayList<>();

}

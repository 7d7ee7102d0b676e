package app.message;

import java.util.ArrayList;
import java.util.List;

import n6.a_2;
import n6.d_2;
import n6.f_2;
import n6.m;
import n6.n_2;

@m(elements = {"context", "status", "customer", "user",
        "transactionIdentifierData", "referenceTransactionIdentifierData",
        "retrievalReferenceData", "transactionAmount",  "breakdownAmountList",
        "threeDSecure", "additionalTLVBuffer", "parameterFileList"})
@n_2
public class Transaction {
    @d_2
    public Context2 context;
    @d_2
    public MeanOfPaymentData meanOfPaymentData;

    // This list is private while parameterFiles is public; both start empty and hold untyped
    // objects.
    @f_2(inline = true)
    private List<Object> additionalTlvBuffer = new ArrayList<>();

    @d_2
    public Customer customer;

    // status is a plain String, not ResultStatus, so any text is accepted.
    @a_2
    public String status;

    @a_2
    public String user;

    @d_2
    public TransactionIdentifierData transactionIdentifierData;

    @f_2(inline = true)
    public List<Object> parameterFiles = new ArrayList<>();

}

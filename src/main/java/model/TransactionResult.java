/*
 * Holds the outcome of one transaction as the terminal reported it. The constructor passes result
 * and extended results to BaseRequest and sets twenty-four public final fields. Only finalAmount,
 * tipsAmount and entryMode stay writable, and they read 0 until their setters run.
 */
package model;

import java.util.List;

/**
 * The result of a transaction. customerTicket is the holder ticket (the merchant ticket when the
 * terminal sent none), merchantTicket the ticket to be signed, transactionId the MERCHANT_TRS_ID.
 */
public class TransactionResult extends BaseRequest {

    public final String authResponseCode;
    public final String authorizationNumber;
    public final String customerTicket;
    public final String handwrittenTicket;
    public final String smsTicket;
    public final String cardToken;
    public final String applicationLabel;
    public final String maskedCard;
    public final String expirationDate;
    public final String merchantPrivateData;
    public final String merchantLabel;
    public final boolean signatureRequested;
    public final int localTransactionsCount;
    public final String refMerchantTrsId;
    public final String merchantTimestamp;
    public final String transactionId;
    public final String merchantTicket;
    public final String scheme;
    public final String aid;
    /**
     * Boxed, so null records that no value was given, whereas signatureRequested is a primitive
     * and cannot be absent.
     */
    public final Boolean testMode;
    public final Boolean signatureRequired;
    public final String applicationName;
    public final String reservationId;
    public final String trsAdviceIdentifier;
    /**
     * Public and mutable, unlike the fields above, so they can be filled in after construction;
     * each defaults to 0.
     */
    public long finalAmount;
    public long tipsAmount;
    public int entryMode;

    /**
     * Arguments are positional and follow the field order above. Many of them are adjacent
     * Strings, so the compiler cannot catch two swapped String arguments.
     */
    public TransactionResult(String result, List<Integer> extendedResults, String authResponseCode, String authorizationNumber, String customerTicket, String handwrittenTicket, String smsTicket, String cardToken, String applicationLabel, String maskedCard, String expirationDate, String merchantPrivateData, String merchantLabel, boolean signatureRequested, int localTransactionsCount, String refMerchantTrsId, String merchantTimestamp, String transactionId, String merchantTicket, String scheme, String aid, Boolean testMode, Boolean signatureRequired, String applicationName, String reservationId, String trsAdviceIdentifier) {
        super(result, extendedResults);
        this.authResponseCode = authResponseCode;
        this.authorizationNumber = authorizationNumber;
        this.customerTicket = customerTicket;
        this.handwrittenTicket = handwrittenTicket;
        this.smsTicket = smsTicket;
        this.cardToken = cardToken;
        this.applicationLabel = applicationLabel;
        this.maskedCard = maskedCard;
        this.expirationDate = expirationDate;
        this.merchantPrivateData = merchantPrivateData;
        this.merchantLabel = merchantLabel;
        this.signatureRequested = signatureRequested;
        this.localTransactionsCount = localTransactionsCount;
        this.refMerchantTrsId = refMerchantTrsId;
        this.merchantTimestamp = merchantTimestamp;
        this.transactionId = transactionId;
        this.merchantTicket = merchantTicket;
        this.scheme = scheme;
        this.aid = aid;
        this.testMode = testMode;
        this.signatureRequired = signatureRequired;
        this.applicationName = applicationName;
        this.reservationId = reservationId;
        this.trsAdviceIdentifier = trsAdviceIdentifier;
    }

    /**
     * The three setters are plain assignments with no check, so any long or int value is kept as
     * given.
     */
    public void setFinalAmount(long finalAmount) {
        this.finalAmount = finalAmount;
    }

    public void setTipsAmount(long tipsAmount) {
        this.tipsAmount = tipsAmount;
    }

    public void setEntryMode(int entryMode) {
        this.entryMode = entryMode;
    }
}

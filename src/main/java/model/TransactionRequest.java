/*
 * Describes one transaction for the terminal. The constructor fixes the kind, amount, currency,
 * forced-call flag and merchant transaction id. Every other value is optional and is set
 * afterwards through its setter. Unset strings and the boxed amounts read as null and unset flags
 * read as false, so a reader can tell an absent amount from zero. As a Payload it can be queued to
 * the client's request loop.
 */
package model;

/** A transaction to run on the terminal; the optional parts are null or false until set. */
public class TransactionRequest implements Payload {

    private final TransactionKind transactionType;
    /**
     * A plain long with no unit or range enforced here; zero and negative values are stored as
     * given.
     */
    private final long amount;
    private final CurrencyInfo currency;
    private final boolean forcedCall;
    private final String merchantTrsId;
    private String lastDueDate;
    private String serviceLabel;
    private String reportType;
    private String reservationId;
    private String refMerchantTrsId;
    private String merchantPrivateData;
    private String meanOfPayment;
    private String walletData;
    private String cashierId;
    /**
     * Primitive flags read false both when never set and when set to false, unlike the boxed
     * amounts below.
     */
    private boolean cardRemovalBeforeResponse;
    private boolean extendedCapabilities;
    private boolean enrolment;
    /**
     * Boxed Long: null means no tips amount was given, which differs from an explicit 0.
     */
    private Long tipsAmount;
    private String trsAdviceIdentifier;
    /**
     * Also null until set, so an eligible amount of 0 can be sent on purpose and told apart from
     * none.
     */
    private Long lunchVoucherEligibleAmount;
    private String appTheme;

    public TransactionRequest(TransactionKind transactionType, long amount, CurrencyInfo currency, boolean forcedCall,
                              String merchantTrsId) {
        this.transactionType = transactionType;
        this.amount = amount;
        this.currency = currency;
        this.forcedCall = forcedCall;
        this.merchantTrsId = merchantTrsId;
    }

    public TransactionKind getTransactionType() {
        return transactionType;
    }

    public long getAmount() {
        return amount;
    }

    public CurrencyInfo getCurrency() {
        return currency;
    }

    public boolean isForcedCall() {
        return forcedCall;
    }

    public String getMerchantTrsId() {
        return merchantTrsId;
    }

    public String getLastDueDate() {
        return lastDueDate;
    }

    public void setLastDueDate(String lastDueDate) {
        this.lastDueDate = lastDueDate;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public void setServiceLabel(String serviceLabel) {
        this.serviceLabel = serviceLabel;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReservationId() {
        return reservationId;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public String getRefMerchantTrsId() {
        return refMerchantTrsId;
    }

    public void setRefMerchantTrsId(String refMerchantTrsId) {
        this.refMerchantTrsId = refMerchantTrsId;
    }

    public String getMerchantPrivateData() {
        return merchantPrivateData;
    }

    public void setMerchantPrivateData(String merchantPrivateData) {
        this.merchantPrivateData = merchantPrivateData;
    }

    public String getMeanOfPayment() {
        return meanOfPayment;
    }

    public void setMeanOfPayment(String meanOfPayment) {
        this.meanOfPayment = meanOfPayment;
    }

    public String getWalletData() {
        return walletData;
    }

    public void setWalletData(String walletData) {
        this.walletData = walletData;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public boolean isCardRemovalBeforeResponse() {
        return cardRemovalBeforeResponse;
    }

    public void setCardRemovalBeforeResponse(boolean cardRemovalBeforeResponse) {
        this.cardRemovalBeforeResponse = cardRemovalBeforeResponse;
    }

    /**
     * Named with has rather than is, but it reads the same extendedCapabilities flag that
     * setExtendedCapabilities writes.
     */
    public boolean hasExtendedCapabilities() {
        return extendedCapabilities;
    }

    public void setExtendedCapabilities(boolean extendedCapabilities) {
        this.extendedCapabilities = extendedCapabilities;
    }

    public boolean isEnrolment() {
        return enrolment;
    }

    public void setEnrolment(boolean enrolment) {
        this.enrolment = enrolment;
    }

    public Long getTipsAmount() {
        return tipsAmount;
    }

    public void setTipsAmount(Long tipsAmount) {
        this.tipsAmount = tipsAmount;
    }

    public String getTrsAdviceIdentifier() {
        return trsAdviceIdentifier;
    }

    public void setTrsAdviceIdentifier(String trsAdviceIdentifier) {
        this.trsAdviceIdentifier = trsAdviceIdentifier;
    }

    public Long getLunchVoucherEligibleAmount() {
        return lunchVoucherEligibleAmount;
    }

    public void setLunchVoucherEligibleAmount(Long lunchVoucherEligibleAmount) {
        this.lunchVoucherEligibleAmount = lunchVoucherEligibleAmount;
    }

    public String getAppTheme() {
        return appTheme;
    }

    public void setAppTheme(String appTheme) {
        this.appTheme = appTheme;
    }

    @Override
    public String toString() {
        // Prints only the kind, amount, currency and merchantTrsId; forcedCall and all the
        // optional fields are left out. The currency prints through CurrencyInfo's own toString.
        return "TransactionRequest{" + transactionType + ", amount=" + amount + ", currency=" + currency
                + ", merchantTrsId=" + merchantTrsId + "}";
    }
}

/*
 * Mutable holder for one payment request and its result. The constructor sets the merchant,
 * terminal, transaction, operator, card number and session values. Most other fields start at -1,
 * null or false until callers fill them in.
 */
package app.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestParams
{
  public String transactionId;
  public String merchantId;
  public String terminalId;
  public int errorCode = -1;
  public int statusCode = -1;
  public int responseCode = -1;
  public String cardholderName = "";
  public String pan = null;
  public int expiryMonth = -1;
  public int expiryYear = -1;
  public String track2 = null;
  public boolean isOnline = false;
  public int sequenceNumber = -1;
  public String reference;
  public String authCode = null;
  public String description;
  public boolean isApproved = false;
  public BigDecimal amount = null;
  public String operatorId;
  public boolean isSigned = false;
  public boolean isPinRequired = false;
  public int attempts = -1;
  public boolean isCancelled = false;
  public boolean isReversal = false;
  public boolean isRefund = false;
  public boolean isDebit = false;
  public boolean isVoid = false;
  public int timeoutSeconds = -1;
  public long startTime = 0;
  private long timeoutLimit = 999999999999L;
  public int currencyCode = 978;
  public long endTime = 0;
  private String signature = null;
  /**
   * tags and records are final, so their contents can change but the collections cannot be
   * replaced; extraData is not final and can be reassigned.
   */
  public final Map<String, String> tags = new HashMap<String, String>();
  public final List<Object> records = new ArrayList<Object>();
  /** Key/Value pairs. */
  public Map<String, String> extraData = new HashMap<String, String>();
  
  private String cardNumber;
  private String sessionKey;
  public String receipt = null;

  /**
   * The pan argument goes into the private cardNumber field, and the public pan field stays null;
   * session is stored in sessionKey.
   */
  public RequestParams (final String merchantId, final String terminalId, final String transactionId, final String pan, final String session, final String operatorID)
  {
	this.merchantId = merchantId;
	this.terminalId = terminalId;
	this.transactionId = transactionId;
	this.operatorId = operatorID;
	this.cardNumber = pan;
	this.sessionKey = session;
  }
  
}

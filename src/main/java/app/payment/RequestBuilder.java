/*
 * Static builders that each assemble a RequestMessage: a header of fixed strings plus a target id
 * taken from the shared request counter, and a body holding one Transaction. Caller strings fill
 * the Customer, identifiers, filters and context. Login, change-password and both reprint builders
 * encode user data with TlvEncoder, and the reprint blocks nest an inner encoder inside an outer
 * tag. The two mutable static fields are shared by every caller, so setting them changes the
 * receipt options of every later reprint request.
 */
package app.payment;

import app.message.Customer;
import app.message.Filter;
import app.message.FilterList;
import app.message.FilterOperator;
import app.message.Identifier;
import app.message.MeanOfPaymentData;
import app.message.MessageHeader;
import app.message.PersonDetail;
import app.message.Property;
import app.message.Reference;
import app.message.RequestBody;
import app.message.RequestMessage;
import app.message.ResponseMessage;
import app.message.ResultStatus;
import app.message.SearchCriteria;
import app.message.Transaction;
import app.message.TransactionContext;
import app.message.TransactionIdentifierData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every builder advances the shared counter TransactionTypeNames.nextRequestId for the header target
 * id, so building a request changes that counter even if the request is never sent.
 */
public final class RequestBuilder {

  /** When set, the merchant receipt is also requested when reprinting the last transaction. */
  public static boolean includeMerchantType;

  /**
   * Both reprint builders write this value's toString as the format tag, so reassigning it changes
   * every reprint request built afterwards.
   */
  public static TextFormat defaultFormat = TextFormat.TEXT;

  /**
   * Sets authentication data on the {@link Property} of a {@link Customer}, creating the
   * property if needed.
   *
   * @return 1 if a value was set, otherwise 0.
   */
  private static int setAuthData(Customer customer, String authData) {
    // A null or empty authData leaves the customer untouched and creates no Property, which the 0
    // return reports.
    if (authData != null && !authData.isEmpty()) {
      Property property = customer.property;
      // An existing Property is reused, so only its value is overwritten and its other fields stay
      // as they were.
      if (property == null) {
        property = new Property();
        customer.property = property;
      }
      property.value = authData;
      return 1;
    }

    return 0;
  }

  /**
   * Returns the error result code; the {@link ResponseMessage} is not inspected.
   */
  public static String getErrorCode(ResponseMessage response) {
    return ResultStatus.ERROR.text;
  }

  /**
   * Constructs a {@link RequestMessage} object for an authentication service request.
   */
  public static RequestMessage buildLoginRequest(String merchantId, String username,
      String password) {
    RequestMessage transactionRequest = new RequestMessage();

    MessageHeader header = new MessageHeader();
    header.creationDate = "Login";
    header.sourceId = "Reset";
    header.version = "1";
    header.identifier = "Production";
    header.checksum = "KERNEL";
    // Post-increment gives the header the current counter value and then advances it; a counter at
    // 7 yields targetId "7" and leaves 8.
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);

    transactionRequest.messageHeader = header;

    RequestBody payload = new RequestBody();
    transactionRequest.requestBody = payload;
    payload.parts = new ArrayList<>();

    Transaction transaction = new Transaction();
    payload.parts.add(transaction);

    // The customer is attached only for a non-empty merchantId; otherwise transaction.customer
    // stays unset.
    if (merchantId != null && !merchantId.isEmpty()) {
      Customer customer = new Customer();
      customer.title = merchantId;
      transaction.customer = customer;
    }

    TlvEncoder userData = new TlvEncoder();
    // The credentials block is sent only when both username and password are non-empty, so a
    // missing one drops both; the inner encoder's string becomes the value of the outer tag.
    if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
      TlvEncoder tlv2 = new TlvEncoder();
      tlv2.appendStringTag(0xDFE360, username);
      tlv2.appendStringTag(0xDFE359, password);
      userData.appendTag(0xFFE358, tlv2.toString());
    }

    // This boolean tag is appended in every case, after the credentials block when there is one.
    userData.appendBooleanTag(0xDFE1811A, false);

    transaction.user = userData.toString();

    return transactionRequest;
  }

  /**
   * Constructs a {@link RequestMessage} object for a transaction-query service request.
   */
  public static RequestMessage buildGetDataRequest(String merchantId, String reference, String type,
      int offset, int range, int page, int count, String extra) {
    RequestMessage trreq = new RequestMessage();

    MessageHeader header = new MessageHeader();
    header.creationDate = "GetData";
    header.version = "1";
    header.identifier = "Production";
    header.checksum = "KERNEL";
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);

    trreq.messageHeader = header;

    SearchCriteria data = new SearchCriteria();
    // type is dereferenced by equalsIgnoreCase below, so a null type throws NullPointerException.
    data.label = type;

    RequestBody payload = new RequestBody();
    trreq.requestBody = payload;
    payload.getDataRequest = data;

    Transaction trx = new Transaction();
    payload.parts.add(trx);

    String rrn = null;
    String dateTime = null;
    // For a session lookup, extra must contain a hyphen because array[1] is read without a length
    // check; "42-abc" gives rrn "42" and a context label "abc".
    if (type.equalsIgnoreCase("View_Session")) {
      if (extra != null) {
        String[] array = extra.split("-");
        rrn = array[0];
        dateTime = array[1];
        TransactionContext ctx = new TransactionContext();
        ctx.label = dateTime;
        trx.context = ctx;
      }
    } else if (type.equalsIgnoreCase("View_Transaction")) {
      if (extra != null) {
        String[] array = extra.split("_");
        if (array.length > 1) {
          rrn = array[0];
          dateTime = array[1];
        }
      }
    }

    FilterList filters = new FilterList();

    // With extra the request matches one record through equality filters with indexes 0 and 1;
    // without it, it lists records paged over a time window.
    if (extra != null) {
      data.firstIndex = 0;
      data.lastIndex = 1;

      Filter filter = new Filter();
      filter.operator = FilterOperator.EQUALS;

      Reference ref = new Reference();
      // For a type other than the two handled names, the reference keeps no code or value but is
      // still added as a condition.
      if (type.equalsIgnoreCase("View_Transaction")) {
        ref.code = "merchantTransactionIdentifier";
        ref.value = rrn;
      } else if (type.equalsIgnoreCase("View_Session")) {
        ref.code = "sessionNumber";
        ref.value = rrn;
      }

      filter.conditions.add(ref);
      filters.filters.add(filter);

      // The local-time equality filter is added only when the underscore split produced a date
      // part.
      if (type.equalsIgnoreCase("View_Transaction") && dateTime != null) {
        try {
          Filter filter2 = new Filter();
          filter2.operator = FilterOperator.EQUALS;
          Reference ref2 = new Reference();
          ref2.code = "transactionAppliLocalTime";
          ref2.value = dateTime;
          filter2.conditions.add(ref2);
          filters.filters.add(filter2);
        } catch (Exception ex) {

        }
      }
    } else {
      // page is 1-based: page 3 with count 20 gives firstIndex 40, and lastIndex receives the page
      // size 20 rather than an end index.
      data.firstIndex = (page - 1) * count;
      data.lastIndex = count;

      Filter filter = new Filter();
      filter.operator = FilterOperator.GREATER_OR_EQUAL;

      Reference ref = new Reference();
      if (type.equalsIgnoreCase("View_Transaction")) {
        ref.code = "transactionSystemGMTTimeMS";
      } else if (type.equalsIgnoreCase("View_Session")) {
        ref.code = "sessionSystemGMTTimeMS";
      }

      // Start of the time window: now minus offset hours (1), days (2) or months (3).
      Calendar c = Calendar.getInstance();
      Date date = new Date();
      c.setTime(date);

      // A range other than 1, 2 or 3 applies no offset, so the window starts at the current time;
      // offset 2 with range 2 starts it two days back.
      int calendarId;
      if (range == 1) {
        // Hours
        calendarId = Calendar.HOUR_OF_DAY;
        c.add(calendarId, -offset);
      } else {
        if (range == 2) {
          // Days
          calendarId = Calendar.DAY_OF_YEAR;
          c.add(calendarId, -offset);
        } else if (range == 3) {
          // Months
          calendarId = Calendar.MONTH;
          c.add(calendarId, -offset);
        }
      }

      // The window start is sent as epoch milliseconds, compared with GREATER_OR_EQUAL on the time
      // field chosen above.
      ref.value = Long.toString(c.getTimeInMillis());

      filter.conditions.add(ref);
      filters.filters.add(filter);


      // A second filter applies the DESC_ORDER operator to the same time field and carries no
      // value.
      Filter filter2 = new Filter();
      filter2.operator = FilterOperator.DESC_ORDER;
      Reference ref2 = new Reference();
      if (type.equalsIgnoreCase("View_Transaction")) {
        ref2.code = "transactionSystemGMTTimeMS";
      } else if (type.equalsIgnoreCase("View_Session")) {
        ref2.code = "sessionSystemGMTTimeMS";
      }

      filter2.conditions.add(ref2);
      filters.filters.add(filter2);
    }

    data.filterList = filters;

    // Unlike the login builder, the customer is always attached here, even when merchantId is
    // null.
    Customer customer = new Customer();
    customer.title = merchantId;

    // The caller's reference is carried in the customer's email field.
    customer.email = reference;

    trx.customer = customer;

    return trreq;
  }

  /**
   * Constructs a {@link RequestMessage} object for a receipt reprint service request.
   */
  public static RequestMessage buildReprintRequest(String transactionId, String merchantId,
      String reference, String deviceId, int deviceKind, RequestParams info) {
    RequestMessage trreq = new RequestMessage();

    String rrn = null, dateTime = null;
    // transactionId must be non-null; without an underscore, rrn and dateTime stay null and go
    // into the identifiers below as null.
    String[] array = transactionId.split("_");
    if (array.length > 1) {
      rrn = array[0];
      dateTime = array[1];
    }

    MessageHeader header = new MessageHeader();
    header.creationDate = "Reprint";
    header.version = "1";
    header.identifier = "Production";
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);
    header.checksum = "KERNEL";

    trreq.messageHeader = header;

    RequestBody payload = new RequestBody();
    trreq.requestBody = payload;

    Transaction trx = new Transaction();
    payload.parts.add(trx);

    TlvEncoder encoder = new TlvEncoder();
    TlvEncoder dataTlv = new TlvEncoder();

    // The receipt-options block is built in an inner encoder: the format from defaultFormat, LF
    // line endings, and then the fixed long value.
    dataTlv.appendStringTag(0xDFE36E, defaultFormat.toString());

    dataTlv.appendStringTag(0xDFE36F, LineEnding.LF.toString());

    dataTlv.appendLongTag(0xDFE270, 24L);

    // setFlag is 1-based, so a code n sets bit value 2^(n-1); codes 1 and 2 would together give 3.
    // Any code outside 1 to 63 throws IndexOutOfBoundsException.
    BitFlags flags = new BitFlags();
    flags.setFlag(ReceiptType.CUSTOMER.code);
    flags.setFlag(ReceiptType.CUSTOMER_HANDWRITTEN.code);
    dataTlv.appendLongTag(0xDFE271, flags.bits);

    dataTlv.appendBooleanTag(0xDFE172, false);

    // The inner block is complete before it is nested, so tags appended to dataTlv after this call
    // would not reach the request.
    encoder.appendNestedTag(0xFFE36D, dataTlv);

    trx.user = encoder.toString();

    TransactionIdentifierData tdata = new TransactionIdentifierData();
    Identifier id1 = new Identifier();
    // The rrn becomes the code of the merchant identifier, and the date part becomes the value of
    // the payment identifier, which has an empty code.
    id1.code = rrn;
    tdata.merchantTransactionIdentifier = id1;

    Identifier id2 = new Identifier();
    id2.value = dateTime;
    id2.code = "";
    tdata.paymentTransactionIdentifier = id2;
    trx.transactionIdentifierData = tdata;

    Customer customer = new Customer();
    customer.title = merchantId;
    customer.email = reference;
    trx.customer = customer;

    // A null deviceId omits mean-of-payment data; deviceKind 1 stores the id as the property name,
    // and any other kind stores it as the type.
    if (deviceId != null) {
      MeanOfPaymentData mdata = new MeanOfPaymentData();
      Property pp = new Property();
      if (deviceKind == 1) {
        pp.name = deviceId;
      } else {
        pp.type = deviceId;
      }
      mdata.property = pp;
      trx.meanOfPaymentData = mdata;
    }

    // The description defaults to "" and is replaced only by a non-null receipt; with a null info
    // the amount keeps its default.
    TransactionContext ctx = new TransactionContext();
    ctx.description = "";
    if (info != null) {
      ctx.amount = info.amount;
      if (info.receipt != null) {
        ctx.description = info.receipt;
      }
    }
    trx.context = ctx;

    return trreq;
  }

  /**
   * Constructs a {@link RequestMessage} object for a change-password service request.
   */
  public static RequestMessage buildChangePasswordRequest(String username, String email,
      String oldPassword, String login, String password, String newPassword) {
    RequestMessage trreq = new RequestMessage();

    MessageHeader header = new MessageHeader();
    // This shares creationDate "Login" with the login request, and only sourceId "Change" tells
    // the two apart.
    header.creationDate = "Login";
    header.sourceId = "Change";
    header.version = "1";
    header.identifier = "Production";
    header.checksum = "KERNEL";
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);

    trreq.messageHeader = header;

    RequestBody payload = new RequestBody();
    trreq.requestBody = payload;
    payload.parts = new ArrayList<Transaction>();

    Transaction trx = new Transaction();
    payload.parts.add(trx);

    Customer customer;
    // With a non-empty username, the old password goes through setAuthData and the new one as a
    // "password" detail, and email goes into fullName rather than email.
    if (username != null && !username.isEmpty()) {
      customer = new Customer();
      customer.title = username;
      customer.fullName = email;
      setAuthData(customer, oldPassword);

      PersonDetail detail = new PersonDetail();
      detail.key = "password";
      detail.value = newPassword;
      customer.details.add(detail);

      trx.customer = customer;
    }

    TlvEncoder userData = new TlvEncoder();
    // This is the same credentials block as the login request, sent only when both login and
    // password are non-empty.
    if (login != null && !login.isEmpty() && password != null
        && !password.isEmpty()) {
      TlvEncoder tlv2 = new TlvEncoder();
      tlv2.appendStringTag(0xDFE360, login);

      tlv2.appendStringTag(0xDFE359, password);

      userData.appendTag(0xFFE358, tlv2.toString());
    }

    userData.appendBooleanTag(0xDFE1811A, false);
    trx.user = userData.toString();

    return trreq;
  }

  /**
   * Always returns {@code null}; the {@link ResponseMessage} is not inspected.
   */
  public static List<Integer> getResultCodes(ResponseMessage trx) {
    return null;
  }

  /**
   * Constructs a {@link RequestMessage} object for a report generation service request.
   */
  public static RequestMessage buildReportRequest(String type, String merchantId, String reference,
      String deviceId, int deviceKind, RequestParams info) {
    RequestMessage trreq = new RequestMessage();

    MessageHeader header = new MessageHeader();
    header.creationDate = "Report";
    header.sourceId = "ReconciliationReport";
    header.version = "1";
    header.identifier = "Production";
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);
    header.checksum = "KERNEL";

    trreq.messageHeader = header;

    RequestBody payload = new RequestBody();
    trreq.requestBody = payload;

    Transaction trx = new Transaction();
    payload.parts.add(trx);

    TransactionContext ctx = new TransactionContext();
    String status = null;
    // A type such as "A-B" gives status "A" and context label "B"; a type without a hyphen throws,
    // and a null type leaves both unset.
    if (type != null) {
      String[] array = type.split("-");
      status = array[0];
      ctx.label = array[1];
    }
    trx.status = status;

    Customer customer = new Customer();
    customer.title = merchantId;
    customer.email = reference;
    trx.customer = customer;

    if (deviceId != null) {
      MeanOfPaymentData mdata = new MeanOfPaymentData();
      Property pp = new Property();
      if (deviceKind == 1) {
        pp.name = deviceId;
      } else {
        pp.type = deviceId;
      }
      mdata.property = pp;
      trx.meanOfPaymentData = mdata;
    }

    // These are the same context defaults as the reprint request: an empty description unless info
    // supplies a receipt.
    ctx.description = "";
    if (info != null) {
      ctx.amount = info.amount;
      if (info.receipt != null) {
        ctx.description = info.receipt;
      }
    }
    trx.context = ctx;

    return trreq;
  }

  /**
   * Constructs a {@link RequestMessage} object for a last-receipt reprint service request.
   */
  public static RequestMessage buildReprintLastRequest(RequestParams info, RequestRecord data) {
    RequestMessage trreq = new RequestMessage();

    MessageHeader header = new MessageHeader();
    header.creationDate = "ReprintLastTrs";
    header.version = "1";
    header.identifier = "Production";
    header.targetId = Integer.toString(TransactionTypeNames.nextRequestId++);
    // The checksum comes from info.description instead of the fixed value, so info must be
    // non-null; it is dereferenced here before any check.
    header.checksum = info.description;

    trreq.messageHeader = header;

    RequestBody payload = new RequestBody();
    trreq.requestBody = payload;

    Transaction trx = new Transaction();
    payload.parts.add(trx);

    TlvEncoder encoder = new TlvEncoder();
    TlvEncoder dataTlv = new TlvEncoder();

    dataTlv.appendStringTag(0xDFE36E, defaultFormat.toString());
    dataTlv.appendStringTag(0xDFE36F, LineEnding.LF.toString());
    dataTlv.appendLongTag(0xDFE270, 24L);
    BitFlags flags = new BitFlags();
    flags.setFlag(ReceiptType.CUSTOMER.code);
    flags.setFlag(ReceiptType.CUSTOMER_HANDWRITTEN.code);
    // The last-receipt reprint also requests an SMS ticket, and a merchant receipt only while
    // includeMerchantType is set.
    flags.setFlag(ReceiptType.SMS_TICKET.code);

    if (includeMerchantType) {
      flags.setFlag(ReceiptType.MERCHANT.code);
    }

    dataTlv.appendLongTag(0xDFE271, flags.bits);
    dataTlv.appendBooleanTag(0xDFE172, false);

    encoder.appendNestedTag(0xFFE36D, dataTlv);

    // The reason tag goes on the outer encoder after the nested block, not inside it; a
    // non-decimal reason throws NumberFormatException.
    if (info.isPinRequired && data != null && data.reason != null && !data.reason.isEmpty()) {
      encoder.appendLongTag(0xDFE28104, Long.parseLong(data.reason));
    }

    trx.user = encoder.toString();

    TransactionContext ctx = new TransactionContext();
    ctx.description = "";
    ctx.amount = info.amount;
    if (info.receipt != null) {
      ctx.description = info.receipt;
    }
    trx.context = ctx;

    // The customer is added only for a non-empty info.merchantId, with info.reference as its
    // email.
    if (info.merchantId != null && !info.merchantId.isEmpty()) {
      Customer customer = new Customer();
      customer.title = info.merchantId;
      customer.email = info.reference;
      trx.customer = customer;
    }

    return trreq;
  }
}

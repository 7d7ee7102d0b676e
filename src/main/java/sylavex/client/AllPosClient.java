/*
 * Bridges an Android app and a payment terminal: the public request methods each queue one
 * payload, and this object's own thread in run() takes them off one at a time, builds field-based
 * messages through the shared static library object, sends them, and between requests polls for
 * incoming messages. Incoming PosResponse messages are parsed into login, logout, status, display
 * or transaction results, and EftRequest messages become UI prompts whose answers are acknowledged
 * back to the terminal. Every parsed result passes through sendToCallback, which either asks the
 * listener synchronously for a UI answer or clears pendingResponse and forwards a final result.
 * After a successful send, pendingResponse holds a default error result until the reply arrives,
 * and messageId ties each request to the replies and acknowledgements that follow it. A login
 * request initializes the library; other requests fall back to the device saved in the settings
 * file when it is not initialized.
 */
package sylavex.client;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import app.payment.BaseRequestHandler;
import app.payment.CodedListResponse;
import app.payment.ErrorCode105List;
import app.payment.ErrorCode106List;
import app.payment.EmptyPayload;
import app.payment.ExtendedCallback;
import app.payment.ExtendedMessage;
import app.payment.MessageCodeList;
import app.payment.MessageProxy;
import app.payment.NepLibrary;
import app.payment.NepLogger;
import app.payment.NepMessage;
import app.payment.NoopCallback;
import app.payment.NotificationRequest;
import app.payment.NspProtocol;
import app.payment.PosFlags;
import app.payment.Crc16;
import app.payment.KeyValue;
import app.payment.SessionContext;
import app.payment.SettingsStore;
import app.payment.TransactionType;
import app.payment.TransactionType2;
import app.payment.UsbDeviceLocator;
import app.payment.WatchDog;

import app.message.ResultStatus;

import ui.MessageListener;
import ui.DisplayMessage;
import ui.MessageType;

import model.BaseRequest;
import model.ConnectionKind;
import model.CurrencyInfo;
import model.Payload;
import model.SecureRequest;
import model.ServerResponse;
import model.TerminalInformation;
import model.TerminalLink;
import model.TransactionRequest;
import model.TransactionResult;

/**
 * Sits between the library and the app's listener: init registers this object as the library's
 * static message listener, and the forward methods below hand results on to the wrapped listener.
 * The thread methods used here (start, getState, join, interrupt) come through BaseRequestHandler,
 * and run() is the request loop that thread executes.
 */
public class AllPosClient extends BaseRequestHandler implements MessageListener {

    /**
     * Holds the "user;merchantCode;device;" string written by saveCredentials; run() reads it back
     * to re-initialize the library for non-login requests and to fill USER and MERCHANT_CODE on
     * transactions when no token is known.
     */
    private static String settingsFileName = "NSettings.dat";
    /**
     * Concatenated with revisionSuffix into the single startup log line written by init.
     */
    private static String libraryVersion = "2.0.7-a";

    private static String revisionSuffix = "-REV20443";

    /**
     * Static, so every instance shares one library object: message handles are longs returned by
     * createMessage and released with freeMessage, and logoff on any instance closes the library
     * for all of them.
     */
    private static final NepLibrary nepLib = new NepLibrary();

    /**
     * Session token taken from a login response and mirrored into the stored "allPosToken"
     * setting; processLoginRequest clears both before sending a new login, and transactions fall
     * back to the stored copy when this is null or empty.
     */
    private String token = null;

    /**
     * Set by handleLoginMessage from the terminal serial number; when true, abort requests taken
     * from the queue are logged and dropped instead of being sent.
     */
    private boolean abortForbidden;

    /**
     * Counter of outgoing exchanges. Login, transaction, logout and display requests increment it
     * before stamping MESSAGE_ID, while acknowledgements and abort messages reuse the current
     * value; run() compares each reply's MESSAGE_ID with it but only logs a mismatch.
     */
    private int messageId = 0;

    /**
     * Default error result stored after a request is sent successfully, standing for the outcome
     * if no reply comes; sendToCallback sets it back to null whenever a final (non-UI) result is
     * delivered, and the static accessors below expose it outside the instance.
     */
    private Object pendingResponse;

    /**
     * Set true as run() starts and cleared by shutdown or by run()'s exception handler; the loop
     * exits once it is false and startIfNotRunning uses it to know whether the loop has begun.
     */
    private boolean loopRunning = false;

    /**
     * True after a successful initLibrary call and false again after logoff; while false, run()
     * does not poll for incoming messages and instead sleeps in 100 ms steps.
     */
    private boolean nepInitialized = false;

    /**
     * Set true when an EftDisplay response has been delivered through sendToCallback, or
     * immediately when a display request is sent in no-acknowledgement mode.
     */
    private boolean uiRequestDone = false;

    /**
     * Kind of the last PosDisplay prompt handled; handleLoginMessage checks it to decide whether a
     * login should be retried after a firmware or application update.
     */
    private ConnectionKind currentUiAction = ConnectionKind.UNKNOWN;

    /**
     * Extended-result lists passed into default results by send outcome: errorResultCodes when
     * sending fails (negative code), ackFailedCodes when sending returns 0, and watchdogCodes as
     * the pending placeholder after a successful send.
     */
    private List<Integer> errorResultCodes = new ErrorCode105List(this);
    private List<Integer> ackFailedCodes = new ErrorCode106List(this);
    private List<Integer> watchdogCodes = new MessageCodeList(this);

    /**
     * Becomes true once an EftDisplay response carries a non-empty SUB_MESSAGE_TYPE; nothing in
     * this class sets it back to false, so from then on display requests ask for no
     * acknowledgement and are marked done as soon as they are sent.
     */
    private boolean noAckRequired = false;

    /**
     * Login request kept from the moment it is dequeued so that handleLoginMessage can resend it
     * once; it is cleared before that retry, so a second failure of the same kind is not retried
     * again.
     */
    private SecureRequest pendingLoginRequest;

    /**
     * Login request currently governing silent mode; run() resets it to null for each dequeued
     * request and sets it again only for a SecureRequest, which postUIRequest checks before
     * showing a prompt.
     */
    private SecureRequest currentLoginRequest;

    /**
     * Key and value handed to the inherited password, get-data and notification handlers as device
     * information; built from the context in init.
     */
    private KeyValue hostDevice;

    private WatchDog watchDog;

    /**
     * Thread running watchDog, started once in init and stopped by interrupt() after at most a 200
     * ms join.
     */
    private Thread watchDogThread;

    /**
     * Flag read by interrupt() to decide whether the watchdog thread still needs stopping; set
     * through the static setThreadRunning.
     */
    private boolean threadRunning = false;

    /**
     * Always passes true for easy pairing, so PosFlags.easyPairing is switched on by every
     * instance built through this constructor; construction also starts the watchdog thread.
     */
    public AllPosClient(MessageListener callback, Logger nepLogger, Context context, boolean silentMode) {
        init(callback, nepLogger, context, silentMode, true);
    }

    /**
     * Static accessor giving code outside the instance the current default result, null when no
     * reply is awaited.
     */
    public static Object getPendingResponse(AllPosClient allPosClient) {
        return allPosClient.pendingResponse;
    }

    /**
     * Clears the stored default result; the second argument is not used and the return value is
     * always null.
     */
    public static Object clearPendingResponse(AllPosClient allPosClient, Object ignored) {
        allPosClient.pendingResponse = null;
        return null;
    }

    /**
     * Parses a Logout reply into a CodedListResponse whose status is "Success" for GLOBAL_STATUS
     * "1", "Refused" for "2" and "Error" for anything else or a missing field. Header mismatches
     * are only logged. If an exception occurs, whatever was parsed so far is still sent, and the
     * error list stays null when the failure happens before it is created.
     */
    private void handleLogoutMessage(long nepMessageReception) {
        List<Integer> errorList = null;
        String returnValue = "Error";
        int trsNumber = -1;
        try {
            NepLogger.instance.info("getLogoutMessage() start");

            // Header checks only write a severe log entry; parsing continues with the remaining
            // fields whatever the header says.
            String currentField = nepLib.getField(nepMessageReception, "MESSAGE_NAME");
            if (currentField == null || !currentField.contentEquals("PosResponse"))
                NepLogger.instance.severe("getLogoutMessage() bad MESSAGE_NAME value = " + currentField);

            currentField = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");
            if (currentField == null || !currentField.contentEquals("Logout"))
                NepLogger.instance.severe("getLogoutMessage() bad MESSAGE_TYPE value = " + currentField);

            currentField = nepLib.getField(nepMessageReception, "GLOBAL_STATUS");

            if (currentField != null) {
                switch (currentField) {
                    case "1":
                        returnValue = "Success";
                        break;
                    case "2":
                        returnValue = "Refused";
                        break;
                }
            } else {
                NepLogger.instance.severe("getLogoutMessage() GlobalStatus error");
            }

            currentField = nepLib.getField(nepMessageReception, "OFFLINE_TRS_COUNT");

            // A missing offline count means zero only after a "Success" status; for "Refused" or
            // "Error" it stays -1. Example: status "2" with no OFFLINE_TRS_COUNT gives -1 and a
            // warning.
            if (currentField == null) {
                if (returnValue.contains("Success")) {
                    trsNumber = 0;
                } else {
                    NepLogger.instance.warning("getLogoutMessage() OFFLINE_TRS_COUNT value is not set");
                }
            } else {
                trsNumber = Integer.parseInt(currentField);
            }

            int i = 0;
            errorList = new ArrayList<Integer>();
            // Reads EXTENDED_RESULT entries from index 0 until the library returns null; values
            // "3" and "17" give [3, 17]. A non-numeric entry throws, which ends the loop through
            // the catch and keeps only the codes read before it.
            for (; ; ) {
                currentField = nepLib.getRepeatableField(nepMessageReception, "EXTENDED_RESULT", i++);

                if (currentField == null) {
                    break;
                }
                errorList.add(Integer.parseInt(currentField));
            }
        } catch (Exception e) {
            NepLogger.instance.info("getLogoutMessage() " + e);
        }

        // Outside the try, so a reply always reaches the callback; sendToCallback forwards a
        // CodedListResponse as a local transaction count.
        sendToCallback(new CodedListResponse(returnValue, errorList, trsNumber));

        NepLogger.instance.info("getLogoutMessage() end");
    }

    /**
     * Parses a Status reply carrying terminal identity fields into TerminalInformation. The global
     * status is not passed on; it only decides whether a missing offline count becomes 0 (after
     * "Success") or stays -1.
     */
    private void handleStatusMessage(long nepMessageReception) {
        String returnValue = null;
        String clientVersion = null;
        String supplier = null;
        String terminalModel = null;
        String serial = null;
        String firmware = null;
        int trsNumber = -1;
        try {
            NepLogger.instance.info("getStatusMessage() start");

            String currentField = nepLib.getField(nepMessageReception, "MESSAGE_NAME");
            if (currentField == null || !currentField.contentEquals("PosResponse"))
                NepLogger.instance.severe("getStatusMessage() bad MESSAGE_NAME value = " + currentField);

            currentField = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");
            if (currentField == null || !currentField.contentEquals("Status"))
                NepLogger.instance.severe("getStatusMessage() bad MESSAGE_TYPE value = " + currentField);

            currentField = nepLib.getField(nepMessageReception, "SUB_MESSAGE_TYPE");
            if (currentField == null || !currentField.contentEquals("TerminalInfo"))
                NepLogger.instance.severe("getStatusMessage() bad SUB_MESSAGE_TYPE value = " + currentField);

            // Identity fields are read before GLOBAL_STATUS, so they survive a later parse failure
            // of OFFLINE_TRS_COUNT and still reach the callback.
            supplier = nepLib.getField(nepMessageReception, "TERMINAL_SUPPLIER");
            terminalModel = nepLib.getField(nepMessageReception, "TERMINAL_MODEL");
            serial = nepLib.getField(nepMessageReception, "TERMINAL_SN");
            clientVersion = nepLib.getField(nepMessageReception, "CLIENT_VERSION");
            firmware = nepLib.getField(nepMessageReception, "TERMINAL_FW");

            currentField = nepLib.getField(nepMessageReception, "GLOBAL_STATUS");
            returnValue = "Error";

            if (currentField != null) {
                switch (currentField) {
                    case "1":
                        returnValue = "Success";
                        break;
                    case "2":
                        returnValue = "Refused";
                        break;
                }
            } else {
                NepLogger.instance.severe("getStatusMessage() GlobalStatus error");
            }

            currentField = nepLib.getField(nepMessageReception, "OFFLINE_TRS_COUNT");
            if (currentField == null) {
                // returnValue was set to "Error" just above, so it is non-null here even when
                // GLOBAL_STATUS was missing.
                if (returnValue.contentEquals("Success")) {
                    trsNumber = 0;
                } else {
                    NepLogger.instance.warning("getStatusMessage() OFFLINE_TRS_COUNT value is not set");
                }
            } else {
                trsNumber = Integer.parseInt(currentField);
            }
        } catch (Exception e) {
            NepLogger.instance.info("getStatusMessage() " + e);
        }

        sendToCallback(new TerminalInformation(supplier, terminalModel, serial, clientVersion, firmware, trsNumber));
        NepLogger.instance.info("getStatusMessage() end");
    }

    /**
     * Handles the reply to an EftDisplay request: the status is wrapped in a SessionContext, which
     * sendToCallback turns into uiRequestDone = true rather than a listener call.
     */
    private void handleEftInteractionMessage(long nepMessageReception) {
        String status = "Error";
        try {
            NepLogger.instance.info("getEFTInteractionMessage() start");

            String str = nepLib.getField(nepMessageReception, "MESSAGE_NAME");

            if (str == null || !str.contentEquals("PosResponse")) {
                NepLogger.instance.severe("getEFTInteractionMessage() bad MESSAGE_NAME value = " + str);
            }

            str = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");

            if (str == null || !str.contentEquals("EftDisplay")) {
                NepLogger.instance.severe("getEFTInteractionMessage() bad MESSAGE_TYPE value = " + str);
            }

            str = nepLib.getField(nepMessageReception, "GLOBAL_STATUS");

            if (str != null) {
                switch (str) {
                    case "1":
                        status = "Success";
                        break;
                    case "2":
                        status = "Refused";
                        break;
                }
            } else {
                NepLogger.instance.severe("getEFTInteractionMessage() GlobalStatus error");
            }

            str = nepLib.getField(nepMessageReception, "SUB_MESSAGE_TYPE");

            // Any non-empty SUB_MESSAGE_TYPE in the reply switches later display requests to
            // no-acknowledgement mode for the rest of this object's life.
            if (str != null && !str.isEmpty()) {
                noAckRequired = true;
            }
        } catch (Exception e) {
            NepLogger.instance.info("getEFTInteractionMessage() " + e);
        }

        sendToCallback(new SessionContext(this, status));


        NepLogger.instance.info("getEFTInteractionMessage() end");
    }

    /**
     * Parses a reply for any payment or report request into a TransactionResult. Unlike the other
     * handlers it has no surrounding catch for EXTENDED_RESULT or OFFLINE_TRS_COUNT, so a
     * non-numeric value there leaves the method and ends run()'s loop through its outer catch;
     * ENTRY_MODE, POS_FINAL_AMOUNT and TIPS_AMOUNT parse failures are caught and logged, keeping
     * 0.
     */
    private void handleTransactionMessage(long nepMessageReception) {
        NepLogger.instance.info("getTransactionMessage() start");
        String str = nepLib.getField(nepMessageReception, "MESSAGE_NAME");
        if (str == null) {
            NepLogger.instance.severe("getTransactionMessage() MESSAGE_NAME value is null");
        }
        str = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");
        if (str == null) {
            NepLogger.instance.severe("getTransactionMessage() MESSAGE_TYPE value is null");
        }
        // Same mapping as the other handlers: "1" gives Success, "2" Refused, any other or missing
        // value Error.
        String globalStatus = nepLib.getField(nepMessageReception, "GLOBAL_STATUS");
        String returnValue = "Error";
        if (globalStatus != null) {
            switch (globalStatus) {
                case "1":
                    returnValue = "Success";
                    break;
                case "2":
                    returnValue = "Refused";
                    break;
            }
        } else {
            NepLogger.instance.severe("getTransactionMessage() GLOBAL_STATUS value is null");
        }

        int i = 0;
        List<Integer> errorList = new ArrayList<Integer>();
        for (; ; ) {
            String currentField = nepLib.getRepeatableField(nepMessageReception, "EXTENDED_RESULT", i++);

            if (currentField == null) {
                break;
            }

            errorList.add(Integer.parseInt(currentField));
        }

        // Ticket texts are passed through unchanged and may be null when the reply lacks them.
        String handwrittenTicket = nepLib.getField(nepMessageReception, "HANDWRITTEN_TICKET");
        String smsTicket = nepLib.getField(nepMessageReception, "SMS_TICKET");

        String customerTicket = nepLib.getField(nepMessageReception, "HOLDER_TICKET");

        // An empty or missing holder ticket is replaced by the merchant ticket, so customerTicket
        // can hold the merchant's text.
        if ((customerTicket == null) || (customerTicket.isEmpty())) {
            customerTicket = nepLib.getField(nepMessageReception, "MERCHANT_TICKET");
        }

        String cardToken = nepLib.getField(nepMessageReception, "CARD_TOKEN");
        String authorizationNumber = nepLib.getField(nepMessageReception, "AUTHORIZATION_NUMBER");
        String authResponseCode = nepLib.getField(nepMessageReception, "AUTH_RESPONSE_CODE");
        String refMerchantTrsID = nepLib.getField(nepMessageReception, "REF_MERCHANT_TRS_ID");
        String reservationID = nepLib.getField(nepMessageReception, "RESERVATION_ID");
        String trsAdviceIdentifier = nepLib.getField(nepMessageReception, "TRS_ADVICE_IDENTIFIER");
        String expirationDate = nepLib.getField(nepMessageReception, "EXPIRATION_DATE");

        // Keeps only the part before the first 'T'; a value "abcTxyz" becomes "abc". A 'T' at
        // index 0 or no 'T' leaves the value unchanged because the test needs an index above 0.
        if ((expirationDate != null) && (expirationDate.indexOf('T') > 0)) {
            expirationDate = expirationDate.substring(0, expirationDate.indexOf('T'));
        }

        String merchantPrivateData = nepLib.getField(nepMessageReception, "MERCHANT_PRIVATE_DATA");
        String maskedCard = nepLib.getField(nepMessageReception, "MASKED_ACCOUNT_IDENTIFIER");
        String merchantLabel = nepLib.getField(nepMessageReception, "MERCHANT_LABEL");
        String appLabel = nepLib.getField(nepMessageReception, "MOPID");

        // signReq becomes true when extended result 34 appears anywhere in the list; it is
        // independent of the SIGNATURE_REQUIRED field read further down.
        Iterator<Integer> iter = errorList.iterator();
        boolean signReq = false;

        while (iter.hasNext()) {
            if (iter.next() == 34) {
                signReq = true;
            }
        }

        str = nepLib.getField(nepMessageReception, "OFFLINE_TRS_COUNT");

        // Defaults to 0 here, unlike the login, logout and status handlers, which use -1 when the
        // count is missing and the status is not Success.
        int offlineTrsNumber = 0;
        if (str != null) {
            offlineTrsNumber = Integer.parseInt(str);
        }

        // RETRIEVE POS TICKET FIELDS
        String merchantTimestamp = nepLib.getField(nepMessageReception, "LOCAL_TIMESTAMP");
        String transactionId = nepLib.getField(nepMessageReception, "MERCHANT_TRS_ID");
        // RETRIEVE POS TICKET FIELDS

        Boolean signatureRequired = null;

        str = nepLib.getField(nepMessageReception, "SIGNATURE_REQUIRED");
        if (str != null) {
            signatureRequired = "1".contentEquals(str);
        }

        String merchantSignTicket = null;
        // The merchant ticket is read a second time only when a signature is required; when the
        // holder ticket was empty, customerTicket and merchantSignTicket can carry the same text.
        if ((signatureRequired != null) && signatureRequired == true) { // signature required, get merchantSignTicket
            merchantSignTicket = nepLib.getField(nepMessageReception, "MERCHANT_TICKET");
        }

        String aid = nepLib.getField(nepMessageReception, "AID");
        String scheme = nepLib.getField(nepMessageReception, "SCHEME");
        // Stays 0 when ENTRY_MODE is missing, empty or not an integer; the parse error is logged
        // and the result is still built.
        int entryMode = 0;
        String entryModeStr = nepLib.getField(nepMessageReception, "ENTRY_MODE");
        if ((entryModeStr != null) && (!entryModeStr.isEmpty())) {
            try {
                entryMode = Integer.parseInt(entryModeStr);
            } catch (Exception e) {
                NepLogger.instance.severe("getTransactionMessage() entryMode " + e);
            }
        }

        // Tri-state like signatureRequired: null when TEST_INDICATOR is missing, true only for
        // "1".
        Boolean testMode = null;

        str = nepLib.getField(nepMessageReception, "TEST_INDICATOR");
        if (str != null) {
            testMode = "1".contentEquals(str);
        }

        // Amounts are parsed as long integers in whatever minor units the terminal sends; a
        // missing, empty or malformed value leaves 0.
        long finalAmount = 0;
        str = nepLib.getField(nepMessageReception, "POS_FINAL_AMOUNT");
        if ((str != null) && (!str.isEmpty())) {
            try {
                finalAmount = Long.parseLong(str);
            } catch (Exception e) {
                NepLogger.instance.severe("getTransactionMessage() finalAmount " + e);
            }
        }

        String applicationName = nepLib.getField(nepMessageReception, "APPLICATION_NAME");

        long tipsAmount = 0;
        str = nepLib.getField(nepMessageReception, "TIPS_AMOUNT");
        if ((str != null) && (!str.isEmpty())) {
            try {
                tipsAmount = Long.parseLong(str);
            } catch (Exception e) {
                NepLogger.instance.severe("getTransactionMessage() tipsAmount " + e);
            }
        }

        // The constructor takes the fields in a fixed positional order; final amount, tips amount
        // and entry mode are set afterwards through setters.
        TransactionResult transactionResult = new TransactionResult(returnValue, errorList, authResponseCode, authorizationNumber, customerTicket,
                handwrittenTicket, smsTicket, cardToken, appLabel, maskedCard, expirationDate, merchantPrivateData, merchantLabel,
                signReq, offlineTrsNumber, refMerchantTrsID, merchantTimestamp, transactionId, merchantSignTicket,
                scheme, aid, testMode, signatureRequired, applicationName, reservationID, trsAdviceIdentifier);

        transactionResult.setFinalAmount(finalAmount);
        transactionResult.setTipsAmount(tipsAmount);
        transactionResult.setEntryMode(entryMode);

        sendToCallback(transactionResult);
        NepLogger.instance.info("getTransactionMessage() end");
    }

    /**
     * Sends a prepared message and returns the library's code unchanged after logging it: negative
     * means the send failed, 0 an acknowledgement problem, positive success. The ack senders below
     * use it and ignore the result.
     */
    private static int sendNepMessage(long requestMsg) {
        int errCode;
        NepLogger.instance.info("send() start");

        errCode = nepLib.sendMessage(requestMsg);
        if (errCode < 0) {
            NepLogger.instance.severe("send() SendNepMessage() response ko : " + errCode);
        } else if (errCode == 0) {
            NepLogger.instance.warning("[ DEBUG ] :: send() SendNepMessage() problem Ack : " + errCode);
        } else {
            NepLogger.instance.info("send() SendNepMessage() response ok : " + errCode);
        }

        NepLogger.instance.info("send() end");
        return errCode;
    }

    /**
     * This starts the request loop on demand. The check on loopRunning makes it a no-op once run() has
     * begun.
     */
    private void startIfNotRunning() {
        if (!loopRunning) {
            try {
                // Only a thread still in the NEW state is started here, since Thread.start may be
                // called once per thread.
                if (getState() == Thread.State.NEW) {
                    NepLogger.instance.warning("[AllPosClient] - startIfNotRunning() Not started... let's start it ");
                    start();
                }
                // It waits up to 1000 ms, polling every 1 ms, for run() to set loopRunning.
                long startTime = System.currentTimeMillis();
                while (!loopRunning) {
                    if (Crc16.isTimedOut(startTime, 1000))
                        break;
                    Crc16.sleep(1);
                }
                if (!loopRunning) {
                    NepLogger.instance.warning("[AllPosClient] - startIfNotRunning() still not running... let's start it ");
                    start();
                }
            } catch (Exception t) {
                NepLogger.instance.severe("[AllPosClient] - startIfNotRunning() " + t);
            }
        }
    }

    /**
     * Stamps the current counter without changing it. Callers opening a new exchange increment
     * messageId first; acknowledgements and abort messages call this directly so they echo the id
     * of the exchange in progress. Example: after a login sets the counter to 1, a PosDisplay ack
     * carries "1".
     */
    private void setMessageId(long msg) {
        int errCode = nepLib.setField(msg, "MESSAGE_ID", Integer.toString(messageId));
        if (errCode <= 0) {
            NepLogger.instance.severe("setMessageID() SetNepField for MESSAGE_ID returned " + errCode);
        }
    }

    /**
     * Wires listeners, context and static hooks, then starts the watchdog thread; the request loop
     * itself is not started here. The silentMode argument is not read by this method.
     */
    private void init(MessageListener callback, Logger nepLogger, Context context, boolean silentMode, boolean easyPairing) {
        this.listener = callback;
        // callback stays null unless the listener is also an ExtendedCallback; processLoginRequest
        // adds the CLI field only when it is non-null.
        this.callback = callback instanceof ExtendedCallback ? (ExtendedCallback) callback : null;

        // These are static fields, so constructing a second instance points the library's listener
        // and context at the newest one.
        NepLibrary.messageListener = this;
        NepLibrary.appContext = context;
        this.context = context;

        this.hostDevice = new UsbDeviceLocator(context);

        // Static flag shared by every instance; it is logged with each transaction request.
        PosFlags.easyPairing = easyPairing;

        NepLogger.setDelegate(nepLogger);

        NepLogger.instance.info("Paycore Android all POS library: " + libraryVersion + revisionSuffix);

        // The watchdog thread starts at construction. The request loop in run() starts only through
        // startIfNotRunning.
        watchDog = new WatchDog(this);
        watchDogThread = new Thread(watchDog);
        watchDogThread.start();

        // Static reference, so the most recently initialized instance becomes the protocol's
        // terminal.
        NspProtocol.terminal = this;
    }

    /**
     * Shows a terminal PosDisplay prompt through the listener and, unless NO_ACK is "1",
     * acknowledges it with GLOBAL_STATUS "1" when the prompt was forwarded or "4" when TEXT was
     * missing or an exception occurred. It always returns 1.
     */
    private int dealPosDisplay(long nepMessageReception) {
        int valueUiDone = 0;

        if (NepLogger.instance.isLoggable(Level.FINE))
            NepLogger.instance.fine("dealPosDisplay() start");

        try {
            String text = nepLib.getField(nepMessageReception, "TEXT");

            if (text == null) {
                NepLogger.instance.severe("dealPosDisplay() TEXT value is null and mandatory");
            } else {
                // MESSAGE_CODE is preferred and CODE is the fallback; when either yields a number,
                // the prompt kind comes from ConnectionKind.fromCode and the text is not matched
                // at all.
                String message_code = nepLib.getField(nepMessageReception, "MESSAGE_CODE");
                if ((message_code == null) || message_code.isEmpty()) {
                    message_code = nepLib.getField(nepMessageReception, "CODE");
                }
                ConnectionKind type = ConnectionKind.UNKNOWN;
                if ((message_code != null) && (!message_code.isEmpty())) {
                    try {
                        int code = Integer.parseInt(message_code);
                        type = ConnectionKind.fromCode(code);
                    } catch (Exception e) {
                        NepLogger.instance.severe("dealPosMenu() " + e);
                    }
                } else {
                    // Text matching happens only when no code was sent and needs an exact match,
                    // line breaks included; any other text leaves UNKNOWN. Example: "PATIENTEZ"
                    // with no code gives PLEASE_WAIT, while "PATIENTEZ " with a trailing space
                    // gives UNKNOWN.
                    switch (text) {
                        case "SAISIE CODE\nEN COURS":
                            type = ConnectionKind.PIN_ENTRY_PROMPTED;
                            break;
                        case "PATIENTEZ":
                            type = ConnectionKind.PLEASE_WAIT;
                            break;
                        case "AUTOR EN COURS":
                            type = ConnectionKind.AUTOR_IN_PROGRESS;
                            break;
                        case "ABANDON":
                            type = ConnectionKind.USER_ABORT;
                            break;
                        case "PAIEMENT REFUSE":
                            type = ConnectionKind.PAYMENT_DECLINED;
                            break;
                        case "CARTE BLOQUEE":
                            type = ConnectionKind.BLOCKED_CARD;
                            break;
                        case "REFUS EMETTEUR":
                            type = ConnectionKind.AUTOR_ERROR;
                            break;
                        case "PAIEMENT ACCEPTE":
                            type = ConnectionKind.PAYMENT_ACCEPTED;
                            break;
                        case "PAIEMENT ACCEPTE\n\nSIGNATURE":
                            type = ConnectionKind.PAYMENT_ACCEPTED_WITH_SIGNATURE;
                            break;
                        case "CREDIT REFUSE":
                            type = ConnectionKind.CREDIT_DECLINED;
                            break;
                        case "ANNUL REFUSEE":
                            type = ConnectionKind.REVERSAL_DECLINED;
                            break;
                        case "RETIREZ CARTE":
                            type = ConnectionKind.REMOVE_CARD_PROMPTED;
                            break;
                        case "CARTE ARRACHEE":
                            type = ConnectionKind.CARD_REMOVED;
                            break;
                        case "INSEREZ CARTE":
                        case "PRESENTEZ CARTE":
                            type = ConnectionKind.CARD_ENTRY_PROMPTED;
                            break;
                        case "DATE DEBUT INVAL":
                            type = ConnectionKind.CARD_NOT_YET_VALID;
                            break;
                        case "MISE A JOUR DE L'APPLICATION\nEN COURS...\n":
                            type = ConnectionKind.POSMATE_FIRMWARE_UPDATE;
                            break;
                    }
                }
                // Stored even when UNKNOWN, so each displayed prompt replaces the previous kind
                // that handleLoginMessage may check later.
                currentUiAction = type; //update current UI type done

                if (NepLogger.instance.isLoggable(Level.INFO))
                    NepLogger.instance.info("ActionType.MESSAGE : " + text + type);

                // The listener's return value is not used for a plain display; valueUiDone records
                // only that the prompt was forwarded.
                sendToCallback(new DisplayMessage(MessageType.MESSAGE, text, type));
                valueUiDone = 1;
            }
        } catch (Exception e) {
            NepLogger.instance.severe("dealPosDisplay() " + e);
        }

        // The acknowledgement is skipped only when NO_ACK is exactly "1"; a missing field or any
        // other value still sends it.
        boolean ack_needed = true;

        String tmp = nepLib.getField(nepMessageReception, "NO_ACK");
        if ((tmp != null) && tmp.contentEquals("1")) {
            ack_needed = false;
        }

        if (ack_needed) {
            if (NepLogger.instance.isLoggable(Level.FINE))
                NepLogger.instance.fine("dealPosDisplay() ack needed");

            long ack_msg = nepLib.createMessage();

            nepLib.setField(ack_msg, "MESSAGE_NAME", "EftResponse");
            nepLib.setField(ack_msg, "MESSAGE_TYPE", "PosDisplay");
            setMessageId(ack_msg);
            // Status "1" reports the prompt as shown and "4" reports it as not handled, for
            // example when TEXT was missing.
            tmp = "4";
            if (valueUiDone == 1) {
                tmp = "1";
            }
            nepLib.setField(ack_msg, "GLOBAL_STATUS", tmp);

            sendNepMessage(ack_msg);

            nepLib.freeMessage(ack_msg);
        }

        if (NepLogger.instance.isLoggable(Level.FINE))
            NepLogger.instance.fine("dealPosDisplay() end");

        return 1;
    }

    /**
     * Shows a terminal menu and returns the listener's choice in the acknowledgement:
     * GLOBAL_STATUS "1" with INPUT_TEXT when the listener answered, "4" without it otherwise. The
     * acknowledgement is sent even when parsing failed, and always returns 1.
     */
    private int dealPosMenu(long nepMessageReception) {
        String inputText = null;

        NepLogger.instance.info("dealPosMenu() start");

        try {
            String text = nepLib.getField(nepMessageReception, "TEXT");
            // A missing TEXT is replaced by an empty string so the menu can still be shown with
            // its options.
            if (text == null) {
                NepLogger.instance.warning("dealPosMenu() TEXT value is not set");
                text = "";
            }

            String message_code = nepLib.getField(nepMessageReception, "MESSAGE_CODE");
            if ((message_code == null) || message_code.isEmpty()) {
                message_code = nepLib.getField(nepMessageReception, "CODE");
            }
            ConnectionKind type = ConnectionKind.UNKNOWN;
            if ((message_code != null) && (!message_code.isEmpty())) {
                try {
                    int code = Integer.parseInt(message_code);
                    type = ConnectionKind.fromCode(code);
                } catch (Exception e) {
                    NepLogger.instance.severe("dealPosMenu() " + e);
                }
            }

            // Without TIMEOUT no prompt is shown, so inputText stays null and the acknowledgement
            // reports status "4".
            String str = nepLib.getField(nepMessageReception, "TIMEOUT");
            if (str == null) {
                NepLogger.instance.severe("dealPosMenu() mandatory TIMEOUT value is not set");
            } else {
                int i = 0;
                boolean authNeeded = false;
                String currentField;
                List<String> inputList = new ArrayList<String>();
                // INPUT_TEXT and AUTH_NEEDED are read pairwise by index; a single "1" among the
                // AUTH_NEEDED entries marks the whole prompt as needing authentication. Example:
                // options A and B with flags "0" and "1" give authNeeded true.
                for (; ; ) {
                    currentField = nepLib.getRepeatableField(nepMessageReception, "INPUT_TEXT", i);

                    if (currentField == null) {
                        break;
                    }
                    String authNeededField = nepLib.getRepeatableField(nepMessageReception, "AUTH_NEEDED", i);
                    if (authNeededField == null) {
                        NepLogger.instance.severe("dealPosMenu() AUTH_NEEDED value is null");
                    } else if ("1".contentEquals(authNeededField)) {
                        authNeeded = true;
                    }
                    ++i;
                    inputList.add(currentField);
                }

                if (!inputList.isEmpty()) {
                    if (NepLogger.instance.isLoggable(Level.INFO))
                        NepLogger.instance.info("ActionType.MENU : " + text);

                    // A TIMEOUT that is not a number throws here; the catch below leaves inputText
                    // null and the acknowledgement reports status "4". In silent mode
                    // postUIRequest returns null, which has the same effect.
                    inputText = sendToCallback(new DisplayMessage(MessageType.MENU, text, Long.parseLong(str), authNeeded, inputList.toArray(new String[inputList.size()]), type));
                } else {
                    NepLogger.instance.severe("dealPosMenu() mandatory INPUT_TEXT value is not set");
                }
            }
        } catch (Exception e) {
            NepLogger.instance.severe("dealPosMenu() " + e);
        }

        //////////// SEND ACK ////////////
        long ack_msg = nepLib.createMessage();
        nepLib.setField(ack_msg, "MESSAGE_NAME", "EftResponse");
        nepLib.setField(ack_msg, "MESSAGE_TYPE", "PosMenu");
        setMessageId(ack_msg);

        // Example: a listener answer "B" produces GLOBAL_STATUS "1" and INPUT_TEXT "B"; a null
        // answer produces "4" and no INPUT_TEXT.
        String msgCode = "1";
        if (inputText == null) {
            msgCode = "4";
        }
        nepLib.setField(ack_msg, "GLOBAL_STATUS", msgCode);

        if (inputText != null) {
            nepLib.setField(ack_msg, "INPUT_TEXT", inputText);
        }

        sendNepMessage(ack_msg);

        nepLib.freeMessage(ack_msg);
        NepLogger.instance.info("dealPosMenu() end");
        return 1;
    }

    /**
     * Same flow as dealPosMenu, but the prompt is a QUESTION and the acknowledgement's
     * MESSAGE_TYPE is PosQuestion; a null answer, missing TIMEOUT or missing options all lead to
     * GLOBAL_STATUS "4".
     */
    private int dealPosQuestion(long nepMessageReception) {
        String inputText = null;

        NepLogger.instance.info("dealPosQuestion() start");

        try {
            String text = nepLib.getField(nepMessageReception, "TEXT");
            if (text == null) {
                NepLogger.instance.severe("dealPosQuestion() TEXT value is not set");
                text = "";
            }

            String message_code = nepLib.getField(nepMessageReception, "MESSAGE_CODE");
            if ((message_code == null) || message_code.isEmpty()) {
                message_code = nepLib.getField(nepMessageReception, "CODE");
            }
            ConnectionKind type = ConnectionKind.UNKNOWN;
            if ((message_code != null) && (!message_code.isEmpty())) {
                try {
                    int code = Integer.parseInt(message_code);
                    type = ConnectionKind.fromCode(code);
                } catch (Exception e) {
                    NepLogger.instance.severe("dealPosQuestion() " + e);
                }
            }

            String str = nepLib.getField(nepMessageReception, "TIMEOUT");
            if (str == null) {
                NepLogger.instance.severe("dealPosQuestion() mandatory TIMEOUT value is not set");
            } else {
                int i = 0;
                boolean authNeeded = false;
                String currentField;
                List<String> inputList = new ArrayList<String>();
                for (; ; ) {
                    currentField = nepLib.getRepeatableField(nepMessageReception, "INPUT_TEXT", i);

                    if (currentField == null) {
                        break;
                    }

                    // As in dealPosMenu, any AUTH_NEEDED entry of "1" sets the flag for the whole
                    // question; a missing entry is logged and counts as not needed.
                    String authNeededField = nepLib.getRepeatableField(nepMessageReception, "AUTH_NEEDED", i);
                    if (authNeededField == null) {
                        NepLogger.instance.severe("dealPosQuestion() AUTH_NEEDED value is null");
                    } else if ("1".contentEquals(authNeededField)) {
                        authNeeded = true;
                    }
                    ++i;

                    inputList.add(currentField);
                }

                if (!inputList.isEmpty()) {
                    if (NepLogger.instance.isLoggable(Level.INFO))
                        NepLogger.instance.info("ActionType.QUESTION : " + text);

                    inputText = sendToCallback(new DisplayMessage(MessageType.QUESTION, text, Long.parseLong(str), authNeeded, inputList.toArray(new String[inputList.size()]), type));
                } else {
                    NepLogger.instance.severe("dealPosQuestion() mandatory INPUT_TEXT value is not set");
                }
            }
        } catch (Exception e) {
            NepLogger.instance.severe("dealPosQuestion() " + e);
        }

        //////////// SEND ACK ////////////

        long ack_msg = nepLib.createMessage();
        nepLib.setField(ack_msg, "MESSAGE_NAME", "EftResponse");
        nepLib.setField(ack_msg, "MESSAGE_TYPE", "PosQuestion");
        setMessageId(ack_msg);

        // The answer text itself goes back as INPUT_TEXT; a null answer reports "4" without
        // INPUT_TEXT.
        String msgCode = "1";

        if (inputText == null) {
            msgCode = "4";
        }

        nepLib.setField(ack_msg, "GLOBAL_STATUS", msgCode);

        if (inputText != null) {
            nepLib.setField(ack_msg, "INPUT_TEXT", inputText);
        }

        sendNepMessage(ack_msg);

        nepLib.freeMessage(ack_msg);

        NepLogger.instance.info("dealPosQuestion() end");
        return 1;
    }

    /**
     * Asks the listener for a keyed entry with length bounds and acknowledges it with
     * GLOBAL_STATUS "1" only when the first part of the answer equals the validate option,
     * otherwise "4". TEXT, TIMEOUT, MIN_LENGTH and MAX_LENGTH are mandatory; AUTH_NEEDED is
     * optional and defaults to false.
     */
    private int dealPosEntry(long nepMessageReception) {
        String inputText = null;
        String msgCode = "1";
        int validated = 0;

        NepLogger.instance.info("dealPosEntry() start");

        try {
            String text = nepLib.getField(nepMessageReception, "TEXT");
            if (text == null) {
                NepLogger.instance.severe("dealPosEntry() TEXT value is null");
            }

            String[] inputList;

            String message_code = nepLib.getField(nepMessageReception, "MESSAGE_CODE");
            if ((message_code == null) || message_code.isEmpty()) {
                message_code = nepLib.getField(nepMessageReception, "CODE");
            }
            ConnectionKind type = ConnectionKind.UNKNOWN;
            if ((message_code != null) && (!message_code.isEmpty())) {
                try {
                    int code = Integer.parseInt(message_code);
                    type = ConnectionKind.fromCode(code);
                } catch (Exception e) {
                    NepLogger.instance.severe("dealPosEntry() " + e);
                }
            } else {
                // When no code is sent, the kind is guessed by substring, not exact match, so any
                // text containing one of the two phrases is classified.
                if (text != null) {
                    if (text.contains("NUM AUTO ?")) {
                        type = ConnectionKind.REFERRAL_NUMBER;
                    } else if (text.contains("ENTRER NUMERO DE DOSSIER / RRN")) {
                        type = ConnectionKind.RESERVATION_REFERENCE;
                    }
                }
            }

            String timeoutString = nepLib.getField(nepMessageReception, "TIMEOUT");
            if (timeoutString == null) {
                NepLogger.instance.severe("dealPosEntry() TIMEOUT value is null");
            }

            String authNeededString = nepLib.getField(nepMessageReception, "AUTH_NEEDED");
            boolean authNeeded = false;
            if (authNeededString == null) {
                NepLogger.instance.severe("dealPosEntry() AUTH_NEEDED value is null");
            } else if ("1".contentEquals(authNeededString)) {
                authNeeded = true;
            }

            String minLengthString = nepLib.getField(nepMessageReception, "MIN_LENGTH");
            if (minLengthString == null) {
                NepLogger.instance.severe("dealPosEntry() MIN_LENGTH value is null");
            }

            String maxLengthString = nepLib.getField(nepMessageReception, "MAX_LENGTH");
            if (maxLengthString == null) {
                NepLogger.instance.severe("dealPosEntry() MAX_LENGTH value is null");
            }

            // All four mandatory values must be present; a non-numeric timeout or length throws
            // and is caught, leaving the entry unvalidated and the acknowledgement at status "4".
            if ((text != null) && (timeoutString != null) && (minLengthString != null) && (maxLengthString != null)) {
                // The listener's answer is expected as "option;entered text", with the first
                // option meaning validate.
                inputList = new String[]{"Valider", "Annuler"};

                if (NepLogger.instance.isLoggable(Level.INFO))
                    NepLogger.instance.info("ActionType.KEYS_ENTRY : " + text);

                String result = sendToCallback(new DisplayMessage(MessageType.KEYS_ENTRY, text, Long.parseLong(timeoutString), authNeeded, inputList, Integer.parseInt(minLengthString), Integer.parseInt(maxLengthString), type));
                if ((result != null) && (!result.isEmpty())) {
                    // Example: "Valider;1234" gives validated = 1 and INPUT_TEXT "1234";
                    // "Annuler;12" gives status "4" but still sends INPUT_TEXT "12"; "Valider"
                    // alone validates with no INPUT_TEXT.
                    String[] resultTab = result.split(";");
                    if ((resultTab.length > 0) && (resultTab[0].contentEquals(inputList[0]))) {
                        validated = 1;
                    }

                    if (resultTab.length >= 2) {
                        inputText = resultTab[1];
                    }
                }
            } else {
                NepLogger.instance.severe("dealPosEntry() Mandatory parameters missing");
            }
        } catch (Exception e) {
            NepLogger.instance.severe("dealPosEntry() " + e);
        }

        //////////// SEND ACK ////////////

        long ack_msg = nepLib.createMessage();
        nepLib.setField(ack_msg, "MESSAGE_NAME", "EftResponse");
        nepLib.setField(ack_msg, "MESSAGE_TYPE", "PosEntry");
        setMessageId(ack_msg);

        // Reset so the acknowledgement status depends only on validated.
        msgCode = "1";

        if (validated == 0) {
            msgCode = "4";
        }
        nepLib.setField(ack_msg, "GLOBAL_STATUS", msgCode);

        if (inputText != null) {
            nepLib.setField(ack_msg, "INPUT_TEXT", inputText);
        }

        sendNepMessage(ack_msg);

        nepLib.freeMessage(ack_msg);

        NepLogger.instance.info("dealPosEntry() end");
        return 1;
    }

    /**
     * Single exit for every parsed result. A DisplayMessage is passed to postUIRequest and its
     * answer returned; anything else clears pendingResponse, resets the activity time and is
     * forwarded to the matching listener method, returning null.
     */
    private String sendToCallback(Object response) {
        NepLogger.instance.info("sendToCallback() There is something to send");
        if (response != null) {
            if (response instanceof BaseRequest) {
                // When the proxy reports a consumed empty reply, extended result 116 is added to a
                // copy of the list (the 105/106/104 lists are shared). A list holding only 117 has
                // it replaced, so [117] becomes [116], [3] becomes [3, 116] and null [116].
                if (MessageProxy.consumeEmptyReply()) {
                    List<Integer> codes = ((BaseRequest) response).getExtendedResults();
                    codes = codes == null ? new ArrayList<>() : new ArrayList<>(codes);
                    if ((codes.contains(117)) && (codes.size() == 1)) {
                        codes.remove(0);
                    }
                    codes.add(116);
                    ((BaseRequest) response).setErrorCodes(codes);
                }
            }
            NepLogger.instance.info(response.toString());
        }

        // UI prompts block here until the listener answers; the returned string is what the prompt
        // handlers put into their acknowledgements.
        if (response instanceof DisplayMessage) {
            NepLogger.instance.info("sendToCallback() postUIRequest");

            // The activity time is zero while the listener is deciding and set to the current time
            // once it returns, so the wait for a user answer is not counted as elapsed activity.
            MessageProxy.lastActivityTime = 0;

            String result = postUIRequest((DisplayMessage) response);

            MessageProxy.lastActivityTime = System.currentTimeMillis();

            if (result != null) {
                NepLogger.instance.info("sendToCallback() postUIRequest response: " + result);
            }

            return result;
        } else {
            NepLogger.instance.info("sendToCallback() Not a UIRequest");

            // Clearing pendingResponse here means the default error result is dropped as soon as a
            // real final result is delivered.
            pendingResponse = null;
            MessageProxy.lastActivityTime = 0;
            if (response instanceof TransactionResult) {
                NepLogger.instance.info("sendToCallback() transactionEnded");
                forwardTransactionEnded((TransactionResult) response);
            } else if (response instanceof ServerResponse) {
                NepLogger.instance.info("sendToCallback() loginEnded");
                forwardLoginEnded((ServerResponse) response);
            } else if (response instanceof TerminalInformation) {
                NepLogger.instance.info("sendToCallback() getTerminalInformationEnded");
                forwardTerminalInfo((TerminalInformation) response);
            } else if (response instanceof CodedListResponse) {
                NepLogger.instance.info("sendToCallback() fetchLocalTransactionListEnded");
                // Only the response's responseCode is forwarded; its other contents stay here.
                forwardLocalTransactionCount(((CodedListResponse) response).responseCode);
            } else if (response instanceof SessionContext) {
                NepLogger.instance.info("sendToCallback() uiRequestEnded");
                // An EftDisplay reply is not forwarded to the listener; it only marks the display
                // request as done.
                uiRequestDone = true;
            } else {
                NepLogger.instance.severe("[AllPosClient] - sendToCallback() unknown response !!!");
            }

            return null;
        }
    }

    /**
     * A failed transaction: status Error with the single extended result code.
     */
    private static TransactionResult createErrorResult(int code) {
        // Builds the default failure used for transaction and abort sends: no tickets or
        // identifiers, no signature, offline count -1.
        List<Integer> codes = new ArrayList<Integer>(1);
        codes.add(code);
        return new TransactionResult(ResultStatus.ERROR.text, codes, null, null, null, null, null, null, null, null,
                null, null, null, false, -1, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Static entry point letting code outside the instance push a result or prompt through the
     * same dispatch as the handlers.
     */
    public static String sendToCallbackOf(AllPosClient allPosClient, Object message) {
        return allPosClient.sendToCallback(message);
    }

    /**
     * Static read of the watchdog running flag.
     */
    public static boolean isThreadRunning(AllPosClient allPosClient) {
        return allPosClient.threadRunning;
    }

    // always marks the watchdog thread as running, whatever the argument
    public static boolean setThreadRunning(AllPosClient allPosClient, boolean running) {
        allPosClient.threadRunning = true;
        return true;
    }

    /**
     * Maps MESSAGE_TYPE to an internal type by exact, case-sensitive comparison; a zero handle or
     * missing field gives UNKNOWN with a warning, and an unlisted value gives UNKNOWN with a
     * severe log.
     */
    private static TransactionType2 getTransactionType(long nepMessageReception) {
        boolean fineLog = NepLogger.instance.isLoggable(Level.FINE);

        if (fineLog)
            NepLogger.instance.fine("getTransactionType() start");

        if (nepMessageReception == 0L) {
            NepLogger.instance.warning("getTransactionType() nepMessageReception = NULL");
            return TransactionType2.UNKNOWN;
        }

        String transactionTypeString = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");
        if (transactionTypeString == null) {
            NepLogger.instance.warning("getTransactionType() no type received");
            return TransactionType2.UNKNOWN;
        }

        TransactionType2 type;

        if (transactionTypeString.contentEquals("Login")) {
            type = TransactionType2.LOGIN;
        } else if (transactionTypeString.contentEquals("PosDisplay")) {
            type = TransactionType2.INTERACTION_POSDISPLAY;
        } else if (transactionTypeString.contentEquals("PosMenu")) {
            type = TransactionType2.INTERACTION_POSMENU;
        } else if (transactionTypeString.contentEquals("PosQuestion")) {
            type = TransactionType2.INTERACTION_POSQUESTION;
        } else if (transactionTypeString.contentEquals("Debit")) {
            type = TransactionType2.DEBIT;
        } else if (transactionTypeString.contentEquals("Refund")) {
            type = TransactionType2.REFUND;
        } else if (transactionTypeString.contentEquals("Reversal")) {
            type = TransactionType2.REVERSAL;
        } else if (transactionTypeString.contentEquals("Abort")) {
            type = TransactionType2.ABANDON;
        } else if (transactionTypeString.contentEquals("PosEntry")) {
            type = TransactionType2.INTERACTION_POSENTRY;
        } else if (transactionTypeString.contentEquals("PosPrint")) {
            type = TransactionType2.INTERACTION_POSPRINT;
        } else if (transactionTypeString.contentEquals("Logout")) {
            type = TransactionType2.LOGOUT;
        } else if (transactionTypeString.contentEquals("Status")) {
            type = TransactionType2.STATUS;
        } else if (transactionTypeString.contentEquals("Report")) {
            type = TransactionType2.REPORT;
        } else if (transactionTypeString.contentEquals("ReprintLastTrs")) {
            type = TransactionType2.REPRINTLASTTRS;
        } else if (transactionTypeString.contentEquals("PosAbort")) {
            type = TransactionType2.ABANDON;
        } else if (transactionTypeString.contentEquals("LastTransaction")) {
            type = TransactionType2.LAST_TRANSACTION;
        } else if (transactionTypeString.contentEquals("InitialReservation")) {
            type = TransactionType2.INITIAL_RESERVATION;
        } else if (transactionTypeString.contentEquals("OneTimeReservation")) {
            type = TransactionType2.ONE_TIME_RESERVATION;
        } else if (transactionTypeString.contentEquals("Advice_Debit")) {
            type = TransactionType2.ADVICE_DEBIT;
        } else if (transactionTypeString.contentEquals("EftDisplay")) {
            type = TransactionType2.INTERACTION_EFTDISPLAY;
        } else if (transactionTypeString.contentEquals("Reconciliation")) {
            type = TransactionType2.RECONCILIATION;
        } else if (transactionTypeString.contentEquals("RemoteParameterization")) {
            type = TransactionType2.REMOTEPARAMETERIZATION;
        } else if (transactionTypeString.contentEquals("ClosingPayment")) {
            type = TransactionType2.CLOSURE;
        } else {
            NepLogger.instance.severe("getTransactionType() type unknown \n");
            type = TransactionType2.UNKNOWN;
        }

        NepLogger.instance.info("getTransactionType() type = " + type);

        if (fineLog)
            NepLogger.instance.fine("getTransactionType() end");

        return type;
    }

    /**
     * Writes "user;merchantCode;device;" with null parts left empty. Example: user "u", no
     * merchant, device "USB" gives "u;;USB;". When read back with split(";"), trailing empty parts
     * are dropped, so an empty device leaves fewer than three parts and no re-initialization
     * happens.
     */
    private static void saveCredentials(String user, String merchantCode, String device) {
        StringBuilder val = new StringBuilder();
        if (user != null) {
            val.append(user);
        }
        val.append(';');
        if (merchantCode != null) {
            val.append(merchantCode);
        }
        val.append(';');
        if (device != null) {
            val.append(device);
        }
        val.append(';');

        Crc16.writeFile(NepLibrary.appContext, settingsFileName, val.toString());
    }

    /**
     * Handles an ordinary login: clears the token, chooses the device, saves credentials,
     * initializes the library, then builds and sends the Login message. A library init failure is
     * only logged; the message is still built and the send result decides which default result
     * follows. Only the first server URL is sent.
     */
    private void processLoginRequest(SecureRequest request) {
        NepLogger.instance.info("processLoginRequest() start");

        // Both the in-memory and the stored token are cleared first, so a login without a TOKEN in
        // its reply leaves no token, and later transactions find an empty stored value and send
        // none.
        token = null;
        SettingsStore.putString(context, "allPosToken", "");

        String webServiceURL = request.getServerUrls()[0];
        String user = request.getLogin();
        String password = request.getPassword();
        String merchantCode = request.getMerchantCode();
        boolean updateActivated = request.updateActivated;
        String cashierId = request.getCashierId();
        Integer terminalType = request.getTerminalType();
        String appTheme = request.getAppTheme();

        try {
            String device = null;
            if ((request.getConnection() != null) && (request.getConnection().getLink() == TerminalLink.USB))
                device = "USB";
            else if ((request.getIpAddress() != null) && (!request.getIpAddress().isEmpty()))
                device = request.getIpAddress() + ":8888";
            else if ((request.getConnection() != null) && (request.getConnection().getAddress() != null) && (request.getConnection().getAddress().length() > 0))
                device = "BT://" + request.getConnection().getAddress();
            else
                device = "BT";

            // Credentials are saved before the library is initialized, so even a failed init
            // leaves a device in the settings file for later requests.
            saveCredentials(user, merchantCode, device);

            //init nepLib
            int errCode = nepLib.initLibrary(device);
            if (errCode <= 0) {
                NepLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + errCode);
                throw new Exception("unable to init dll");
            }

            NepLogger.instance.info("AllPosClient() Init NepLib OK");
            nepInitialized = true;
        } catch (Exception e) {

            NepLogger.instance.severe("processLoginRequest() " + e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            NepLogger.instance.severe("processLoginRequest() " + sw.toString());
        }

        long requestMsg = nepLib.createMessage();

        int errCode;

        NepLogger.instance.info("fillLoginMessage() start");

        errCode = nepLib.setField(requestMsg, "MESSAGE_NAME", "PosRequest");
        if (errCode <= 0) {
            NepLogger.instance.severe("fillLoginMessage() SetNepField for MESSAGE_NAME returned " + errCode);
        }

        errCode = nepLib.setField(requestMsg, "MESSAGE_TYPE", "Login");
        if (errCode <= 0) {
            NepLogger.instance.severe("fillLoginMessage() SetNepField for MESSAGE_TYPE returned " + errCode);
        }

        // The CLI flag is requested only when the listener is an ExtendedCallback, which is when
        // init kept a non-null callback.
        if (callback != null) {
            errCode = nepLib.setField(requestMsg, "CLI", "1");
            if (errCode <= 0) {
                NepLogger.instance.severe("fillLoginMessage() SetNepField for CLI returned " + errCode);
            }
        }

        // Incremented before stamping, so the Login message opens a new exchange and its reply is
        // expected to carry the same id.
        messageId++;
        setMessageId(requestMsg);

        // USER and PASSWORD are sent only when non-empty, while WEB_SERVICE_URL, MERCHANT_CODE,
        // CASHIER_ID, TERMINAL_TYPE and APP_THEME only need to be non-null.
        if ((user != null) && (!user.isEmpty())) {
            errCode = nepLib.setField(requestMsg, "USER", user);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + errCode);
            }
        }
        if ((password != null) && (!password.isEmpty())) {
            errCode = nepLib.setField(requestMsg, "PASSWORD", password);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + errCode);
            }
        }

        if (webServiceURL != null) {
            errCode = nepLib.setField(requestMsg, "WEB_SERVICE_URL", webServiceURL);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for WEB_SERVICE_URL returned " + errCode);
            }
        }
        if (merchantCode != null) {
            errCode = nepLib.setField(requestMsg, "MERCHANT_CODE", merchantCode);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for MERCHANT_CODE returned " + errCode);
            }
        }
        if (cashierId != null) {
            errCode = nepLib.setField(requestMsg, "CASHIER_ID", cashierId);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for CASHIER_ID returned " + errCode);
            }
        }
        if (terminalType != null) {
            errCode = nepLib.setField(requestMsg, "TERMINAL_TYPE", terminalType.toString());
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for TERMINAL_TYPE returned " + errCode);
            }
        }

        // Always sent, as "1" or "0".
        errCode = nepLib.setField(requestMsg, "UPDATE_ACTIVATED", updateActivated ? "1" : "0");
        if (errCode <= 0) {
            NepLogger.instance.warning("fillLoginMessage() SetNepField for UPDATE_ACTIVATED returned " + errCode);
        }

        // Same capabilities value as a transaction without extended capabilities; its result is
        // not checked.
        nepLib.setField(requestMsg, "POS_CAPABILITIES", "4111");

        if (appTheme != null) {
            errCode = nepLib.setField(requestMsg, "APP_THEME", appTheme);
            if (errCode <= 0) {
                NepLogger.instance.warning("fillLoginMessage() SetNepField for APP_THEME returned " + errCode);
            }
        }

        NepLogger.instance.info("fillLoginMessage() end");

        // Negative and zero codes report a failure to the listener at once; a positive code stores
        // a default result and waits for the reply. Unlike the transaction path,
        // MessageProxy.startWatchdog is not called here.
        int err_code = nepLib.sendMessage(requestMsg);
        if (err_code < 0) {
            NepLogger.instance.severe("processLoginRequest() SendNepMessage() response ko : " + err_code);
            sendToCallback(new ServerResponse(ResultStatus.ERROR.text, errorResultCodes, null, null, null, -1, null, null, -1, null));
        } else if (err_code == 0) {
            NepLogger.instance.warning("processLoginRequest() SendNepMessage() problem Ack : " + err_code);
            sendToCallback(new ServerResponse(ResultStatus.ERROR.text, ackFailedCodes, null, null, null, -1, null, null, -1, null));
        } else {
            NepLogger.instance.info("processLoginRequest() Watchdog ready");
            pendingResponse = new ServerResponse(ResultStatus.ERROR.text, watchdogCodes, null, null, null, -1, null, null, -1, null);
        }

        // The message is freed on every send outcome.
        nepLib.freeMessage(requestMsg);
        NepLogger.instance.info("processLoginRequest() end");
    }

    /**
     * Parses a Login reply: stores the token, maps the status, collects extended results,
     * currencies, CLI key/value pairs, serial number and access level, and reports a
     * ServerResponse. For extended result 9 during a firmware or application update it instead
     * closes the library, waits, and resends the pending login once without reporting this reply.
     */
    private void handleLoginMessage(long nepMessageReception) {
        String status = "Error";
        Map<String, String> cli = null;
        List<CurrencyInfo> currencies = null;
        String sn = null;
        int accessLevel = -1;
        String merchantLabel = null;
        int offlineCount = -1;
        int i;
        List<Integer> errorList = null;

        try {
            NepLogger.instance.info("getLoginMessage() start");

            String tmp = nepLib.getField(nepMessageReception, "MESSAGE_NAME");

            if (tmp == null || !tmp.contentEquals("PosResponse")) {
                NepLogger.instance.severe("getLoginMessage() bad MESSAGE_NAME value = " + tmp);
            }

            tmp = nepLib.getField(nepMessageReception, "MESSAGE_TYPE");

            if (tmp == null || !tmp.contentEquals("Login")) {
                NepLogger.instance.severe("getLoginMessage() bad MESSAGE_TYPE value = " + tmp);
            }

            // A returned TOKEN is kept both in memory and in the stored setting so that
            // transactions after a restart can reuse it.
            tmp = nepLib.getField(nepMessageReception, "TOKEN");

            if (tmp != null) {
                token = tmp;
                SettingsStore.putString(context, "allPosToken", tmp);
            } else {
                NepLogger.instance.severe("getLoginMessage() TOKEN value is not set");
            }

            tmp = nepLib.getField(nepMessageReception, "GLOBAL_STATUS");

            if (tmp != null) {
                switch (tmp) {
                    case "1":
                        status = "Success";
                        break;
                    case "2":
                        status = "Refused";
                        break;
                }
            } else {
                NepLogger.instance.severe("getLoginMessage() GlobalStatus error");
            }

            // As in the other handlers, a missing count becomes 0 only for a "Success" status and
            // stays -1 otherwise.
            tmp = nepLib.getField(nepMessageReception, "OFFLINE_TRS_COUNT");

            if (tmp != null) {
                offlineCount = Integer.parseInt(tmp);
            } else {
                if (status.contentEquals("Success")) {
                    offlineCount = 0;
                } else {
                    NepLogger.instance.warning("getLoginMessage() OFFLINE_TRS_COUNT value is not set");
                }
            }

            i = 0;
            errorList = new ArrayList<Integer>();
            for (; ; ) {
                tmp = nepLib.getRepeatableField(nepMessageReception, "EXTENDED_RESULT", i++);

                if (tmp == null) {
                    break;
                }
                errorList.add(Integer.parseInt(tmp));
            }

            // Example: a reply with extended results [9] while the last prompt was a firmware
            // update closes the library, blocks this thread for 75 seconds, then resends the saved
            // login. Because pendingLoginRequest is cleared first and only run() sets it, a second
            // such reply is reported normally.
            Iterator<Integer> iter = errorList.iterator();

            while (iter.hasNext()) {
                int value = iter.next();

                if (value == 9) {
                    if (currentUiAction == ConnectionKind.POSMATE_FIRMWARE_UPDATE ||
                            currentUiAction == ConnectionKind.UPDATING_APPLICATION) {
                        //disable the Watch dog
                        NepLogger.instance.info("getLoginMessage() Disable the Watchdog");
                        pendingResponse = null;
                        logoff();
                        // This runs on the request loop's thread, so during the 75 second pause no
                        // incoming message is polled and no queued request is taken.
                        Crc16.sleep(75000);
                        //Retry the request
                        SecureRequest req = pendingLoginRequest;
                        if (req != null) {
                            pendingLoginRequest = null;
                            processLoginRequest(req);
                            return;
                        }

                    }
                }
            }

            currencies = new ArrayList<CurrencyInfo>();
            i = 0;

            // Reads currency triples by index until CURRENCY_CODE is missing; a missing fraction
            // or alpha stops the list at that entry. A non-numeric code or fraction throws to the
            // catch, and the partly filled list is still reported.
            for (; ; ) {
                tmp = nepLib.getRepeatableField(nepMessageReception, "CURRENCY_CODE", i);

                if (tmp == null) {
                    if (i == 0) {
                        NepLogger.instance.severe("getLoginMessage() CURRENCY_CODE is not set");
                    }
                    break;
                }
                String exponent = nepLib.getRepeatableField(nepMessageReception, "CURRENCY_FRACTION", i);
                if (exponent == null) {
                    NepLogger.instance.severe("getLoginMessage() CURRENCY_FRACTION value is not set");
                    break;
                }
                String alpha = nepLib.getRepeatableField(nepMessageReception, "CURRENCY_ALPHA", i);
                if (alpha == null) {
                    NepLogger.instance.severe("getLoginMessage() CURRENCY_ALPHA value is not set");
                    break;
                }

                // Inserting at index i appends, since i always equals the current list size.
                currencies.add(i, new CurrencyInfo(alpha, Integer.parseInt(exponent), Integer.parseInt(tmp)));
                i++;
            }

            cli = new HashMap<String, String>();
            // Each CLI entry is split at its first colon: "A:B:C" gives key "A" and value "B:C".
            // An entry with no colon, or one starting with a colon, is logged and skipped; a
            // repeated key keeps the later value.
            for (i = 0; ; i++) {
                tmp = nepLib.getRepeatableField(nepMessageReception, "CLI", i);
                if (tmp == null) {
                    break;
                }
                int position = tmp.indexOf(':');
                if (position > 0) {
                    String key = tmp.substring(0, position);
                    String value = tmp.substring(position + 1);
                    cli.put(key, value);
                } else {
                    NepLogger.instance.severe("getLoginMessage() CLI wrong 'key:value' format - " + tmp);
                }
            }
            // TRS_TYPE_ALLOWED is treated as a flag string; when the character at the one-based
            // position equal to the initial reservation type's code is '1', the CLI map gains
            // "PLBS" = "1". A shorter string adds nothing.
            tmp = nepLib.getField(nepMessageReception, "TRS_TYPE_ALLOWED");
            if (tmp != null) {
                if ((tmp.length() >= TransactionType.INITIAL_RESERVATION.code) && (tmp.charAt(TransactionType.INITIAL_RESERVATION.code - 1) == '1')) {
                    cli.put("PLBS", "1");
                }
            }
            merchantLabel = nepLib.getField(nepMessageReception, "MERCHANT_LABEL");

            sn = nepLib.getField(nepMessageReception, "TERMINAL_SN");
            // Recomputed on each login; a missing serial clears the flag.
            abortForbidden = sn != null && sn.startsWith("22");
            tmp = nepLib.getField(nepMessageReception, "ACCESS_LEVEL");
            if (tmp != null) {
                accessLevel = Integer.parseInt(tmp);
            }
        } catch (Exception e) {
            NepLogger.instance.info("getLoginMessage() " + e);
        }

        // Sent outside the try, so a login reply always produces a callback unless the retry path
        // returned earlier; token is the field, null when this reply brought none.
        sendToCallback(new ServerResponse(status, errorList, token, null, currencies, accessLevel, cli, merchantLabel, offlineCount, sn));
        NepLogger.instance.info("getLoginMessage() end");
    }

    /**
     * Closes the library, then stops the request loop: the flag makes run() exit at its next
     * check, and after at most 200 ms of join the thread is interrupted.
     */
    public synchronized void shutdown() {
        NepLogger.instance.info("[AllPosClient] - shutdown()");

        logoff();
        if (loopRunning) {
            loopRunning = false;

            try {
                this.join(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // super.interrupt is used because this class overrides interrupt() to call shutdown();
            // calling the override here would recurse.
            super.interrupt();
        }
    }

    @Override
    public void forwardLoginEnded(ServerResponse response) {
        // Forwarding methods pass results from sendToCallback straight to the wrapped listener.
        listener.forwardLoginEnded(response);
    }

    @Override
    public String postUIRequest(DisplayMessage request) {
        // currentLoginRequest stays set from the moment a login is dequeued until the next request
        // is taken, so in silent mode every prompt arriving in between is answered null, and the
        // prompt handlers then acknowledge with status "4".
        if ((currentLoginRequest != null) && (currentLoginRequest.silentMode)) {
            NepLogger.instance.info("postUIRequest() Silent mode -> request ignored");
            return null;
        }
        return listener.postUIRequest(request);
    }

    @Override
    public void forwardLocalTransactionCount(int response) {
        listener.forwardLocalTransactionCount(response);
    }

    @Override
    public void forwardTerminalInfo(TerminalInformation response) {
        listener.forwardTerminalInfo(response);
    }

    @Override
    public void forwardTransactionEnded(TransactionResult result) {
        listener.forwardTransactionEnded(result);
    }

    @Override
    public synchronized void abort() {
        if (NepLogger.instance.isLoggable(Level.INFO))
            NepLogger.instance.info("[AllPosClient] - abort()");

        startIfNotRunning();

        // The check only logs; the new payload is added behind whatever is still waiting.
        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - abort() there is already a request in the list!!!");
        }

        pendingRequests.add(new EmptyPayload());
        this.notify();
    }


    /**
     * This queues a text (and image) to show on the terminal's screen, sent as an EftDisplay.
     */
    public synchronized void display(DisplayMessage displayMessage) {
        NepLogger.instance.info("[AllPosClient] - display()");

        // Starting the loop on demand means the first queued request also brings up run(); the
        // same pattern repeats in each public request method below.
        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - display() there is already a request in the list!!!");
        }

        // Processed by run() as an EftDisplay request carrying the message's text, image and
        // timeout.
        pendingRequests.add(displayMessage);
        this.notify();
    }

    /**
     * This queues a get data request (a transaction or session view) for the web service.
     */
    public synchronized void getData(ExtendedMessage request) {
        NepLogger.instance.info("[AllPosClient] - getData()");

        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - getData() there is already a request in the list!!!");
        }

        // run() hands it to the inherited get-request handler together with the device key.
        pendingRequests.add(request);
        this.notify();
    }

    /**
     * This queues a receipt or report notification (e-mail or SMS) for the web service.
     */
    public synchronized void sendNotification(NotificationRequest request) {
        NepLogger.instance.info("[AllPosClient] - sendNotification()");

        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - sendNotification() there is already a request in the list!!!");
        }

        // run() hands it to the inherited notification handler together with the device key.
        pendingRequests.add(request);
        this.notify();
    }

    @Override
    public synchronized void fetchLocalTransactionList() {
        NepLogger.instance.info("[AllPosClient] - fetchLocalTransactionList()");

        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - fetchLocalTransactionList() there is already a request in the list!!!");
        }

        pendingRequests.add(new NoopCallback());
        this.notify();
    }


    /**
     * This stops the request loop through shutdown, then the watchdog thread, again waiting at most
     * 200 ms before interrupting it.
     */
    @Override
    public void interrupt() {
        NepLogger.instance.info("[AllPosClient] - interrupt()");

        // The request loop is stopped first; the watchdog thread is stopped only if its running
        // flag is still set, and the flag is cleared before waiting on it.
        shutdown();

        if (threadRunning) {
            threadRunning = false;

            try {
                watchDogThread.join(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            watchDogThread.interrupt();
        }
    }


    @Override
    public synchronized void login(SecureRequest secureRequest) {
        NepLogger.instance.info("[AllPosClient] - login()");

        if (secureRequest != null) {
            NepLogger.instance.info(secureRequest.toString());
        }

        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - login() there is already a request in the list!!!");
        }

        pendingRequests.add(secureRequest);
        this.notify();
    }


    @Override
    public synchronized void logoff() {
        NepLogger.instance.info("[AllPosClient] - logoff()");

        //Close nepLib
        nepLib.closeLibrary();
        nepInitialized = false;
    }


    @Override
    public synchronized void startTransaction(TransactionRequest transactionRequest) {

        NepLogger.instance.info("[AllPosClient] - startTransaction()");

        if (transactionRequest != null) {
            NepLogger.instance.info(transactionRequest.toString());
        }

        startIfNotRunning();

        if (!pendingRequests.isEmpty()) {
            NepLogger.instance.severe("[AllPosClient] - startTransaction() there is already a request in the list!!!");
        }

        pendingRequests.add(transactionRequest);
        this.notify();
    }

    @Override
    public void run() {
        loopRunning = true;
        NepLogger.instance.info("[AllPosClient] - run()");
        try {
            long nepMessageReception = 0L;
            while (loopRunning) {
                if (pendingRequests.isEmpty()) {
                    if (!nepInitialized) {
                        // A sleep result of -1 is treated as an interruption and ends the loop
                        // through the outer catch.
                        if (Crc16.sleep(100) == -1) {
                            throw new Exception("Thread interrupted");
                        }
                        // A reception handle left over from before logoff is released while the
                        // library is closed.
                        if (nepMessageReception != 0L) {
                            nepLib.freeMessage(nepMessageReception);
                            nepMessageReception = 0L;
                        }
                    } else {
                        // One reception handle is reused across polls that return nothing; it is
                        // replaced only after a message was dispatched or a receive error
                        // occurred.
                        if (nepMessageReception == 0L) {
                            nepMessageReception = nepLib.createMessage();
                        }

                        // ReceiveNepMessage
                        int status;
                        // A missing physical interface or proxy is treated as a receive error,
                        // giving a 50 ms pause before the next poll.
                        if (nepLib.physicalInterface == null) {
                            NepLogger.instance.severe("ReceiveNepMessage() library not initialized step 1");
                            status = -1;
                        } else if (nepLib.proxy == null) {
                            NepLogger.instance.severe("ReceiveNepMessage() library not initialized step 2");
                            status = -1;
                        } else {
                            NepMessage message = nepLib.messages.get(nepMessageReception);
                            if (message != null) {
                                // Status 1 means a message was received into the handle, 0 means
                                // nothing arrived within the wait given here, and a negative value
                                // is an error.
                                status = nepLib.proxy.receive(message, 10);
                                if (status == 1) {
                                    NepLogger.instance.info("Message Received : " + message.buffer);
                                }
                            } else {
                                NepLogger.instance.severe("ReceiveNepMessage() message not found");
                                status = -1;
                            }
                        }

                        if (status != 0) {
                            if (NepLogger.instance.isLoggable(Level.FINE))
                                NepLogger.instance.fine("ReceiveNepMessage() returned " + status);
                        }

                        if (status < 0) {
                            NepLogger.instance.warning("run() ReceiveNepMessage error, status = " + status);
                            if (Crc16.sleep(50) == -1) {
                                throw new Exception("Thread interrupted");
                            }
                            nepLib.freeMessage(nepMessageReception);
                        } else {
                            // Nothing received: continue skips the free and create below, so the
                            // same handle is polled again.
                            if (status == 0) {
                                continue;
                            }
                            NepLogger.instance.info("run() ReceiveNepMessage Message received");
                            NepLogger.instance.info("dealMessage() start");

                            if (NepLogger.instance.isLoggable(Level.FINE))
                                NepLogger.instance.fine("analyse() start");

                            // A reply whose id differs from the current counter is only logged and
                            // is still dispatched normally.
                            String receivedId = nepLib.getField(nepMessageReception, "MESSAGE_ID");
                            if (receivedId == null) {
                                NepLogger.instance.severe("analyse() MESSAGE_ID value is null");
                            } else if (receivedId.contentEquals(Integer.toString(messageId))) {
                                if (NepLogger.instance.isLoggable(Level.FINE))
                                    NepLogger.instance.fine("analyse() field MESSAGE_ID = " + receivedId);
                            } else {
                                NepLogger.instance.severe("message ID incorrect =>  actuel = " + receivedId + " , expected " + messageId);
                            }

                            if (NepLogger.instance.isLoggable(Level.FINE))
                                NepLogger.instance.fine("analyse() end");

                            String messageName = nepLib.getField(nepMessageReception, "MESSAGE_NAME");
                            if (messageName == null) {
                                NepLogger.instance.severe("dealMessage() MessageName null");
                            } else {
                                // PosResponse carries replies to this client's requests and
                                // EftRequest carries prompts from the terminal; any other message
                                // name is ignored without a log entry.
                                switch (messageName) {
                                    case "PosResponse":
                                        NepLogger.instance.info("dealPosResponse() start");
                                        switch (getTransactionType(nepMessageReception)) {
                                            case LOGIN:
                                                handleLoginMessage(nepMessageReception);
                                                break;
                                            case LOGOUT:
                                                handleLogoutMessage(nepMessageReception);
                                                break;
                                            case STATUS:
                                                handleStatusMessage(nepMessageReception);
                                                break;
                                            case REPORT:
                                            case REPRINTLASTTRS:
                                            case RECONCILIATION:
                                            case REMOTEPARAMETERIZATION:
                                            case DEBIT:
                                            case REFUND:
                                            case REVERSAL:
                                            case ABANDON:
                                            case LAST_TRANSACTION:
                                            case INITIAL_RESERVATION:
                                            case ONE_TIME_RESERVATION:
                                            case CLOSURE:
                                            case ADVICE_DEBIT:
                                                handleTransactionMessage(nepMessageReception);
                                                break;
                                            case INTERACTION_EFTDISPLAY:
                                                handleEftInteractionMessage(nepMessageReception);
                                                break;
                                            default:
                                                NepLogger.instance.severe("dealPosResponse() Message type unknown");
                                                break;
                                        }
                                        NepLogger.instance.info("dealPosResponse() end");
                                        break;
                                    case "EftRequest":
                                        NepLogger.instance.warning("dealInteraction() start");
                                        switch (getTransactionType(nepMessageReception)) {
                                            case INTERACTION_POSDISPLAY:
                                                NepLogger.instance.info("dealInteraction() Pos Display receive");
                                                dealPosDisplay(nepMessageReception);
                                                break;
                                            case INTERACTION_POSENTRY:
                                                NepLogger.instance.info("dealInteraction() Pos entry receive");
                                                dealPosEntry(nepMessageReception);
                                                break;
                                            case INTERACTION_POSMENU:
                                                NepLogger.instance.info("dealInteraction() Pos menu receive");
                                                dealPosMenu(nepMessageReception);
                                                break;
                                            case INTERACTION_POSQUESTION:
                                                NepLogger.instance.info("dealInteraction() Pos question receive");
                                                dealPosQuestion(nepMessageReception);
                                                break;
                                            default:
                                                NepLogger.instance.severe("dealInteraction() Message type unknow");
                                                break;
                                        }
                                        NepLogger.instance.info("dealInteraction() end");
                                        break;
                                }
                            }
                            NepLogger.instance.info("dealMessage() end");
                            // The handle is freed after dispatch and a fresh one is created below,
                            // so handlers must not keep the handle.
                            nepLib.freeMessage(nepMessageReception);
                        }
                        nepMessageReception = nepLib.createMessage();
                    }
                } else {
                    // Requests are taken in queue order, one per loop pass, and polling resumes
                    // only when the queue is empty.
                    Payload request = pendingRequests.remove(0);
                    // Reset for every request, so silent mode is tied to the most recent login
                    // only while no other request has followed it.
                    currentLoginRequest = null;
                    try {
                        if (NepLogger.instance.isLoggable(Level.INFO)) {
                            NepLogger.instance.info(request.toString());
                        }
                    } catch (Exception e) {
                        // a failing request description must not stop the processing
                    }
                    // Pending input on the link is flushed before a new request is sent, when the
                    // library is initialized.
                    if (nepInitialized) {
                        nepLib.physicalInterface.flush();
                    }

                    if (request instanceof SecureRequest) {
                        SecureRequest loginRequest = (SecureRequest) request;
                        pendingLoginRequest = loginRequest;
                        currentLoginRequest = loginRequest;
                        // Static flag, so the silent mode of the latest login applies to the whole
                        // process.
                        PosFlags.silentMode = loginRequest.silentMode;
                        String password = loginRequest.getPassword();
                        String device = "BT";
                        // A password exactly equal to the first sentinel value takes the reset
                        // path; the prefix test for the second sentinel below runs only when this
                        // equality fails.
                        if (password != null && loginRequest.getPassword().contentEquals("__R3S3T_P@SSW0RD__")) {
                            try {
                                if (loginRequest.getConnection() != null && loginRequest.getConnection().getLink() == TerminalLink.USB) {
                                    device = "USB";
                                } else if (loginRequest.getIpAddress() != null && !loginRequest.getIpAddress().isEmpty()) {
                                    device = loginRequest.getIpAddress() + ":8888";
                                } else if (loginRequest.getConnection() != null && loginRequest.getConnection().getAddress() != null
                                        && loginRequest.getConnection().getAddress().length() > 0) {
                                    device = "BT://" + loginRequest.getConnection().getAddress();
                                }
                                // Same device precedence and saving as processLoginRequest, but an
                                // init failure here throws, and the error goes straight to the
                                // listener with extended result 105 instead of through
                                // sendToCallback, so pendingResponse is left as it was.
                                saveCredentials(loginRequest.getLogin(), loginRequest.getMerchantCode(), device);
                                int errCode = nepLib.initLibrary(device);
                                if (errCode <= 0) {
                                    NepLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + errCode);
                                    throw new Exception("unable to init dll");
                                }
                                NepLogger.instance.info("AllPosClient() Init NepLib OK");
                                nepInitialized = true;
                                // The inherited reset handler receives the request and both parts
                                // of the host device information.
                                handleResetPasswordRequest(loginRequest, hostDevice.getKey(), null, hostDevice.getValue());
                            } catch (Exception e) {
                                NepLogger.instance.severe("processLoginRequest() " + e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                NepLogger.instance.severe("processLoginRequest() " + sw.toString());
                                List<Integer> errorList = new ArrayList<Integer>(1);
                                errorList.add(105);
                                listener.forwardLoginEnded(new ServerResponse(ResultStatus.ERROR.text, errorList, null, null, null, -1, null, null, -1, null));
                            }
                        } else if (password == null || !password.startsWith("__CH@NG3_P@SSW0RD__")) {
                            // Any password that is null or lacks the second sentinel prefix is an
                            // ordinary login.
                            processLoginRequest(loginRequest);
                        } else {
                            try {
                                if (loginRequest.getConnection() != null && loginRequest.getConnection().getLink() == TerminalLink.USB) {
                                    device = "USB";
                                } else if (loginRequest.getIpAddress() != null && !loginRequest.getIpAddress().isEmpty()) {
                                    device = loginRequest.getIpAddress() + ":8888";
                                } else if (loginRequest.getConnection() != null && loginRequest.getConnection().getAddress() != null
                                        && loginRequest.getConnection().getAddress().length() > 0) {
                                    device = "BT://" + loginRequest.getConnection().getAddress();
                                }
                                saveCredentials(loginRequest.getLogin(), loginRequest.getMerchantCode(), device);
                                int errCode = nepLib.initLibrary(device);
                                if (errCode <= 0) {
                                    NepLogger.instance.severe("AllPosClient() Unable to init NepLib, status = " + errCode);
                                    throw new Exception("unable to init dll");
                                }
                                NepLogger.instance.info("AllPosClient() Init NepLib OK");
                                nepInitialized = true;
                                handleChangePasswordRequest(loginRequest, hostDevice.getKey(), null, hostDevice.getValue());
                            } catch (Exception e) {
                                NepLogger.instance.severe("processLoginRequest() " + e);
                                StringWriter sw = new StringWriter();
                                e.printStackTrace(new PrintWriter(sw));
                                NepLogger.instance.severe("processLoginRequest() " + sw.toString());
                                List<Integer> errorList = new ArrayList<Integer>(1);
                                errorList.add(105);
                                listener.forwardLoginEnded(new ServerResponse(ResultStatus.ERROR.text, errorList, null, null, null, -1, null, null, -1, null));
                            }
                        }
                    } else {
                        // Non-login requests re-initialize the library lazily from the device
                        // saved by the last login. Example: "u;m;USB;" splits into three parts and
                        // initializes "USB"; "u;m;;" splits into two parts and the request is sent
                        // without initialization.
                        if (!nepInitialized) {
                            NepLogger.instance.info("initNepLibIfNeeded() Paycore library is not initialised");
                            String settings = Crc16.readFile(NepLibrary.appContext, settingsFileName);
                            if (settings != null && !settings.isEmpty()) {
                                String[] parts = settings.split(";");
                                if (parts != null && parts.length > 2) {
                                    String device = parts[2];
                                    if (device != null && !device.isEmpty()) {
                                        int errCode = nepLib.initLibrary(device);
                                        if (errCode <= 0) {
                                            NepLogger.instance.severe("initNepLibIfNeeded() Unable to init NepLib, status = " + errCode);
                                        } else {
                                            NepLogger.instance.info("initNepLibIfNeeded() Init NepLib OK");
                                            nepInitialized = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Builds and sends a transaction message. The requested transaction type
                        // chooses MESSAGE_TYPE and sometimes SUB_MESSAGE_TYPE or SERVICE_LABEL;
                        // optional fields are added only when present and non-empty.
                        if (request instanceof TransactionRequest) {
                            TransactionRequest transactionRequest = (TransactionRequest) request;
                            NepLogger.instance.info("processTransactionRequest() start");
                            if (NepLogger.instance.isLoggable(Level.INFO)) {
                                NepLogger.instance.info("processTransactionRequest() SilentMode: " + PosFlags.silentMode + " EasyPairing: "
                                        + PosFlags.easyPairing);
                            }
                            long requestMsg = nepLib.createMessage();
                            NepLogger.instance.info("fillTrsMessage() start");

                            String lastDueDate = transactionRequest.getLastDueDate();
                            if (lastDueDate != null && !lastDueDate.isEmpty()) {
                                // Hyphens are removed, so "ab-cd-ef" is sent as "abcdef".
                                nepLib.setField(requestMsg, "LAST_DUE_DATE", lastDueDate.replaceAll("-", ""));
                            }
                            String serviceLabel = transactionRequest.getServiceLabel();
                            if (serviceLabel != null && !serviceLabel.isEmpty()) {
                                nepLib.setField(requestMsg, "SERVICE_LABEL", serviceLabel);
                            }

                            String messageType;
                            // Several request types share one message type and differ only in an
                            // extra field: the report variants by SUB_MESSAGE_TYPE, the VAD
                            // variants by SUB_MESSAGE_TYPE "VAD", and the two NxCB variants by
                            // SERVICE_LABEL, which is set after the request's own SERVICE_LABEL.
                            switch (transactionRequest.getTransactionType()) {
                                case CREDIT:
                                    messageType = "Refund";
                                    break;
                                case DEBIT:
                                    messageType = "Debit";
                                    break;
                                case DEBIT3xCB:
                                    nepLib.setField(requestMsg, "SERVICE_LABEL", "NxCB");
                                    messageType = "Debit";
                                    break;
                                case DUPLICATE:
                                    messageType = "ReprintLastTrs";
                                    break;
                                case HARDWARE_REPORT:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "HardwareReport");
                                    messageType = "Report";
                                    break;
                                case SUMMARY_REPORT:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "SummaryReport");
                                    messageType = "Report";
                                    break;
                                case RECONCILIATION_REPORT:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "ReconciliationReport");
                                    messageType = "Report";
                                    break;
                                case VOID:
                                    messageType = "Reversal";
                                    break;
                                case VOID3xCB:
                                    nepLib.setField(requestMsg, "SERVICE_LABEL", "NxCB");
                                    messageType = "Reversal";
                                    break;
                                case LAST_TRANSACTION:
                                    messageType = "LastTransaction";
                                    break;
                                case REPORT:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", transactionRequest.getReportType());
                                    messageType = "Report";
                                    break;
                                case VAD_DEBIT:
                                case DEBIT_VAD:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "VAD");
                                    messageType = "Debit";
                                    break;
                                case VAD_VOID:
                                case VOID_VAD:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "VAD");
                                    messageType = "Reversal";
                                    break;
                                case VAD_CREDIT:
                                case CREDIT_VAD:
                                    messageType = "Refund";
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "VAD");
                                    break;
                                case CAPTURE_MANUAL:
                                    nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "VAD");
                                    // falls through: a manual capture is sent as an initial reservation
                                case CAPTURE:
                                    messageType = "InitialReservation";
                                    break;
                                case ONE_TIME_RESERVATION:
                                    messageType = "OneTimeReservation";
                                    break;
                                case ADVICE_DEBIT:
                                    messageType = "Advice_Debit";
                                    break;
                                case CLOSURE:
                                    messageType = "ClosingPayment";
                                    break;
                                default:
                                    NepLogger.instance.severe("fillTrsMessage() Unknow type of transaction");
                                    // An unrecognized type leaves messageType null, and the
                                    // message is still built and sent with that null passed as
                                    // MESSAGE_TYPE.
                                    messageType = null;
                                    break;
                            }

                            nepLib.setField(requestMsg, "MESSAGE_NAME", "PosRequest");
                            nepLib.setField(requestMsg, "MESSAGE_TYPE", messageType);
                            // Incremented before stamping, so the transaction opens a new
                            // exchange.
                            messageId++;
                            setMessageId(requestMsg);

                            // Without a token in memory, USER and MERCHANT_CODE come from the
                            // settings file and the stored token is loaded; the stored value is
                            // empty after a login that returned none, and then no TOKEN is sent.
                            if (token != null && !token.isEmpty()) {
                                nepLib.setField(requestMsg, "TOKEN", token);
                            } else {
                                String settings = Crc16.readFile(NepLibrary.appContext, settingsFileName);
                                if (settings != null) {
                                    String[] parts = settings.split(";");
                                    if (parts.length > 0) {
                                        String user = parts[0];
                                        if (user != null && !user.isEmpty()) {
                                            nepLib.setField(requestMsg, "USER", user);
                                        }
                                    }
                                    if (parts.length > 1) {
                                        String merchantCode = parts[1];
                                        if (merchantCode != null && !merchantCode.isEmpty()) {
                                            nepLib.setField(requestMsg, "MERCHANT_CODE", merchantCode);
                                        }
                                    }
                                }
                                token = SettingsStore.getString(context, "allPosToken", null);
                                if (token != null && !token.isEmpty()) {
                                    nepLib.setField(requestMsg, "TOKEN", token);
                                }
                            }

                            nepLib.setField(requestMsg, "AMOUNT", Long.toString(transactionRequest.getAmount()));
                            nepLib.setField(requestMsg, "CURRENCY_CODE", Integer.toString(transactionRequest.getCurrency().getCode()));
                            nepLib.setField(requestMsg, "CURRENCY_FRACTION", Integer.toString(transactionRequest.getCurrency().getFraction()));
                            nepLib.setField(requestMsg, "CURRENCY_ALPHA", transactionRequest.getCurrency().getAlpha());
                            nepLib.setField(requestMsg, "TICKET_TYPE", "50");

                            // Boolean.toString yields "true" or "false", so IS_FORCED_CALL is sent
                            // on every transaction.
                            String forcedCall = Boolean.toString(transactionRequest.isForcedCall());
                            if (!forcedCall.isEmpty()) {
                                nepLib.setField(requestMsg, "IS_FORCED_CALL", forcedCall);
                            }
                            String merchantTrsId = transactionRequest.getMerchantTrsId();
                            if (merchantTrsId != null && !merchantTrsId.isEmpty()) {
                                nepLib.setField(requestMsg, "MERCHANT_TRS_ID", merchantTrsId);
                            }
                            String reservationId = transactionRequest.getReservationId();
                            if (reservationId != null && !reservationId.isEmpty()) {
                                nepLib.setField(requestMsg, "RESERVATION_ID", reservationId);
                            }
                            // Only a null reservation ID triggers the fallback; an empty string
                            // does not. Example: an InitialReservation with merchant transaction
                            // ID "M1" and no reservation ID sends RESERVATION_ID "M1".
                            if (reservationId == null && merchantTrsId != null && !merchantTrsId.isEmpty() && messageType != null
                                    && (messageType.contentEquals("InitialReservation") || messageType.contentEquals("ClosingPayment"))) {
                                NepLogger.instance.warning("fillTrsMessage() Transaction ID used as reservation ID (set reservation ID instead)");
                                nepLib.setField(requestMsg, "RESERVATION_ID", merchantTrsId);
                            }
                            String refMerchantTrsId = transactionRequest.getRefMerchantTrsId();
                            if (refMerchantTrsId != null && !refMerchantTrsId.isEmpty()) {
                                nepLib.setField(requestMsg, "REF_MERCHANT_TRS_ID", refMerchantTrsId);
                            }
                            String merchantPrivateData = transactionRequest.getMerchantPrivateData();
                            if (merchantPrivateData != null && !merchantPrivateData.isEmpty()) {
                                nepLib.setField(requestMsg, "MERCHANT_PRIVATE_DATA", merchantPrivateData);
                            }
                            String meanOfPayment = transactionRequest.getMeanOfPayment();
                            if (meanOfPayment != null && !meanOfPayment.isEmpty()) {
                                nepLib.setField(requestMsg, "MEAN_OF_PAYMENT", meanOfPayment);
                            }
                            String walletData = transactionRequest.getWalletData();
                            if (walletData != null && !walletData.isEmpty()) {
                                nepLib.setField(requestMsg, "WALLET_DATA", walletData);
                            }
                            String cashierId = transactionRequest.getCashierId();
                            if (cashierId != null && !cashierId.isEmpty()) {
                                nepLib.setField(requestMsg, "CASHIER_ID", cashierId);
                            }
                            if (transactionRequest.isCardRemovalBeforeResponse()) {
                                nepLib.setField(requestMsg, "IS_CARD_REMOVAL_BEFORE_RESPONSE", "1");
                            }
                            // Extended capabilities append "001" to the base value, giving
                            // "4111001".
                            String posCapabilities = "4111";
                            if (transactionRequest.hasExtendedCapabilities()) {
                                posCapabilities = "4111" + "001";
                            }
                            nepLib.setField(requestMsg, "POS_CAPABILITIES", posCapabilities);
                            if (transactionRequest.isEnrolment()) {
                                nepLib.setField(requestMsg, "ENROLMENT", "1");
                            }
                            if (transactionRequest.getTipsAmount() != null) {
                                nepLib.setField(requestMsg, "TIPS_AMOUNT", Long.toString(transactionRequest.getTipsAmount().longValue()));
                            }
                            String trsAdviceIdentifier = transactionRequest.getTrsAdviceIdentifier();
                            if (trsAdviceIdentifier != null && !trsAdviceIdentifier.isEmpty()) {
                                nepLib.setField(requestMsg, "TRS_ADVICE_IDENTIFIER", trsAdviceIdentifier);
                            }
                            if (transactionRequest.getLunchVoucherEligibleAmount() != null) {
                                nepLib.setField(requestMsg, "LUNCH_VOUCHER_ELIGIBLE_AMOUNT", Long.toString(transactionRequest.getLunchVoucherEligibleAmount().longValue()));
                            }
                            if (transactionRequest.getAppTheme() != null) {
                                nepLib.setField(requestMsg, "APP_THEME", transactionRequest.getAppTheme());
                            }
                            NepLogger.instance.info("fillTrsMessage() end");

                            // A negative code reports extended result 105 at once and zero reports
                            // 106; a positive code starts the proxy watchdog and stores a 104
                            // result as the pending default until the reply arrives.
                            int errCode = nepLib.sendMessage(requestMsg);
                            if (errCode < 0) {
                                NepLogger.instance.severe("processTransactionRequest() SendNepMessage() response ko : " + errCode);
                                sendToCallback(createErrorResult(105));
                            } else if (errCode != 0) {
                                MessageProxy.startWatchdog();
                                NepLogger.instance.info("processTransactionRequest() Watchdog ready");
                                pendingResponse = createErrorResult(104);
                            } else {
                                NepLogger.instance.warning("processTransactionRequest() SendNepMessage() problem Ack : " + errCode);
                                sendToCallback(createErrorResult(106));
                            }
                            nepLib.freeMessage(requestMsg);
                            NepLogger.instance.info("processTransactionRequest() end");
                        } else if (request instanceof NoopCallback) {
                            // Logout request sent for fetchLocalTransactionList; it uses the same
                            // three-way send handling as login, with CodedListResponse results and
                            // no proxy watchdog start.
                            NepLogger.instance.info("processLogoutRequest() start");
                            long requestMsg = nepLib.createMessage();
                            nepLib.setField(requestMsg, "MESSAGE_NAME", "PosRequest");
                            nepLib.setField(requestMsg, "MESSAGE_TYPE", "Logout");
                            messageId++;
                            setMessageId(requestMsg);
                            int errCode = nepLib.sendMessage(requestMsg);
                            if (errCode < 0) {
                                NepLogger.instance.severe("processLogoutRequest() SendNepMessage() response ko : " + errCode);
                                sendToCallback(new CodedListResponse(ResultStatus.ERROR.text, errorResultCodes, -1));
                            } else if (errCode != 0) {
                                NepLogger.instance.info("processLogoutRequest() Watchdog ready");
                                pendingResponse = new CodedListResponse(ResultStatus.ERROR.text, watchdogCodes, -1);
                            } else {
                                NepLogger.instance.warning("processLogoutRequest() SendNepMessage() problem Ack : " + errCode);
                                sendToCallback(new CodedListResponse(ResultStatus.ERROR.text, ackFailedCodes, -1));
                            }
                            nepLib.freeMessage(requestMsg);
                            NepLogger.instance.info("processLogoutRequest() end");
                        } else if (request instanceof EmptyPayload) {
                            NepLogger.instance.info("processAbortRequest() start");
                            // The abort reuses the current messageId without incrementing, so it
                            // carries the id of the exchange it interrupts. A successful send
                            // stores no pending result and produces no callback; the aborted
                            // request's own reply reports the outcome.
                            if (!abortForbidden) {
                                long requestMsg = nepLib.createMessage();
                                NepLogger.instance.info("fillAbortMessage() start");
                                int errCode = nepLib.setField(requestMsg, "MESSAGE_NAME", "PosAbort");
                                if (errCode <= 0) {
                                    NepLogger.instance.warning("fillAbortMessage() SetNepField for MESSAGE_NAME returned " + errCode);
                                }
                                errCode = nepLib.setField(requestMsg, "MESSAGE_TYPE", "PosAbort");
                                if (errCode <= 0) {
                                    NepLogger.instance.warning("fillAbortMessage() SetNepField for MESSAGE_TYPE returned " + errCode);
                                }
                                setMessageId(requestMsg);
                                NepLogger.instance.info("fillAbortMessage() end");
                                errCode = nepLib.sendMessage(requestMsg);
                                if (errCode < 0) {
                                    NepLogger.instance.severe("processAbortRequest() SendNepMessage() response ko : " + errCode);
                                    sendToCallback(createErrorResult(105));
                                } else if (errCode == 0) {
                                    NepLogger.instance.warning("processAbortRequest() SendNepMessage() problem Ack : " + errCode);
                                    sendToCallback(createErrorResult(106));
                                }
                                nepLib.freeMessage(requestMsg);
                            } else {
                                NepLogger.instance.warning("processAbortRequest() Abort request not allowed on D177!");
                            }
                            NepLogger.instance.info("processAbortRequest() end");
                        } else if (request instanceof DisplayMessage) {
                            // Sends the display request with its timeout; because the switch has
                            // only a default branch, every display type goes out as an EftDisplay.
                            DisplayMessage uiRequest = (DisplayMessage) request;
                            NepLogger.instance.info("processUIRequest()");
                            long requestMsg = nepLib.createMessage();
                            messageId++;
                            setMessageId(requestMsg);
                            nepLib.setField(requestMsg, "TIMEOUT", String.valueOf(uiRequest.getTimeout()));
                            nepLib.setField(requestMsg, "MESSAGE_NAME", "PosRequest");
                            switch (uiRequest.getType()) {
                                default: {
                                    nepLib.setField(requestMsg, "MESSAGE_TYPE", "EftDisplay");
                                    if (uiRequest.getImage() != null && !uiRequest.getImage().isEmpty()) {
                                        nepLib.setField(requestMsg, "IMAGE", uiRequest.getImage());
                                    }
                                    if (uiRequest.getText() != null && !uiRequest.getText().isEmpty()) {
                                        nepLib.setField(requestMsg, "TEXT", uiRequest.getText());
                                    }
                                    // Once noAckRequired is set, each display asks for no
                                    // acknowledgement, and a successful send marks it done at once
                                    // instead of waiting with a pending "Timeout" context.
                                    if (noAckRequired) {
                                        nepLib.setField(requestMsg, "SUB_MESSAGE_TYPE", "NO_ACK");
                                    }
                                    int errCode = nepLib.sendMessage(requestMsg);
                                    if (errCode < 0) {
                                        NepLogger.instance.severe("processUIRequest() SendNepMessage() response ko : " + errCode);
                                        // Send failures are reported as SessionContext statuses,
                                        // which sendToCallback records as uiRequestDone rather
                                        // than forwarding to the listener.
                                        sendToCallback(new SessionContext(this, "Sys_ConnectionError"));
                                    } else if (errCode != 0) {
                                        if (noAckRequired) {
                                            uiRequestDone = true;
                                        } else {
                                            NepLogger.instance.info("processUIRequest() Watchdog ready");
                                            pendingResponse = new SessionContext(this, "Timeout");
                                        }
                                    } else {
                                        NepLogger.instance.warning("processUIRequest() SendNepMessage() problem Ack : " + errCode);
                                        sendToCallback(new SessionContext(this, "Sys_CommunicationError"));
                                    }
                                    nepLib.freeMessage(requestMsg);
                                    break;
                                }
                            }
                        } else if (request instanceof ExtendedMessage) {
                            ExtendedMessage extendedMessage = (ExtendedMessage) request;
                            // Only the key half of the host device information is passed to the
                            // get and notification handlers.
                            String deviceInfo = hostDevice.getKey();
                            handleGetRequest(extendedMessage, deviceInfo, null);
                        } else if (request instanceof NotificationRequest) {
                            NotificationRequest notificationRequest = (NotificationRequest) request;
                            String deviceInfo = hostDevice.getKey();
                            handleNotificationRequest(notificationRequest, deviceInfo, null);
                        } else {
                            NepLogger.instance.severe("processRequest() request unknown");
                        }
                    }
                    // More requests waiting are only logged; the next loop pass takes them before
                    // any further polling.
                    if (!pendingRequests.isEmpty()) {
                        NepLogger.instance.info("[AllPosClient] - run() there is already a waiting request to proceed !");
                    }
                }
            }
            NepLogger.instance.severe("[AllPosClient] - run() leave loop");
        } catch (Exception e) {
            e.printStackTrace();
            NepLogger.instance.severe("[AllPosClient] - Stopped" + e.getMessage());
            loopRunning = false;
        }
    }
}

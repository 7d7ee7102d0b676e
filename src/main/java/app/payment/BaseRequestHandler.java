/*
 * Runs get, notification and password requests against a web service and reports each outcome to a
 * listener or callback. The get and notification handlers share the processor field, built on
 * first use from that request's server URLs and login, and answer through callback. The two
 * password handlers build a fresh client on every call and answer through
 * listener.forwardLoginEnded. Each handler posts a progress message through
 * listener.postUIRequest, builds a RequestMessage with RequestBuilder, sends it with
 * callWebMethod, and reads the result text and codes back through RequestBuilder. A missing
 * callback, a rejected input or an exception becomes an ERROR result carrying one numeric code.
 */
package app.payment;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import static app.payment.Choice.FIRST;
import static app.payment.Choice.SECOND;

import ui.DisplayMessage;
import ui.MessageType;
import app.handler.BaseHandler;
import app.message.RequestMessage;
import app.message.ResponseMessage;
import app.message.ResultStatus;
import model.BaseRequest;
import model.ConnectionKind;
import model.Payload;
import model.SecureRequest;
import model.ServerResponse;
import model.ServiceRequest;

/**
 * Handlers for get, notification and password requests. Progress and the password answers go
 * through listener, the get and notification answers through callback; failures carry code 7 for
 * no server URL, 13 for no context, and 108 for an exception or rejected input.
 */
public abstract class BaseRequestHandler extends BaseHandler {

	/**
	 * The one button label shared by the question dialogs that both password handlers show.
	 */
	private static String[] buttonLabels = new String[] {"VALIDER"};

	protected ExtendedCallback callback;
	/**
	 * Built only when still null, so every later get or notification request reuses the server
	 * URLs, output mode and login of the request that created it.
	 */
	protected WebServiceClient processor;
	/**
	 * Handed to each WebServiceClient; the password handlers check it before doing anything else.
	 */
	protected Context context;
	protected List<Payload> pendingRequests = Collections.synchronizedList(new ArrayList<Payload>());

	private static List<Reply> parseRecords(ResponseMessage response) {
		Objects.requireNonNull(response);
		throw new NullPointerException();
	}

	/**
	 * Blanks the record's message and data; the response is only checked for null.
	 */
	private static void clearRecord(ResponseMessage response, Reply record) {
		Objects.requireNonNull(response);
		record.message = null;
		record.data = null;
	}

	private static List<Label> parseLinks(ResponseMessage response) {
		Objects.requireNonNull(response);
		throw new NullPointerException();
	}

	/**
	 * Fetches the view chosen by request.viewType, then fetches one follow-up item when exactly
	 * one entry came back, and hands the merged BatchRequest to callback.forwardGetDataEnded.
	 */
	protected final void handleGetRequest(ExtendedMessage request, String software, String version) {
		final NepLogger logger = NepLogger.instance;
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Processing get request...");
		}
		boolean processFailed = false;
		// Without a callback nothing can be delivered, so the failure branch at the end only skips
		// the forward.
		if (callback == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("The extended callback is null!");
			}
			processFailed = true;
		}
		if (!processFailed) {
			final DisplayMessage authMessage = new DisplayMessage(MessageType.MESSAGE, "Loading data...", ConnectionKind.LOADING_DATA);
			this.listener.postUIRequest(authMessage);
			final String[] serverUrls  = request.serverUrls;
			final ServiceRequest serviceRequest = request.serviceRequest;
			// With an empty serverUrls array nothing is sent and processFailed stays false, so
			// callback gets no answer at all.
			if (serverUrls.length > 0) {
				// A processor left over from an earlier request is kept even if this request
				// carries other URLs or another login.
				if (this.processor == null) {
					this.processor = new WebServiceClient(serverUrls, serviceRequest.outputMode, this.context, true);
					this.processor.requestParams = new RequestParams(request.login, software, version, null, null, null);
				}
				try {
					String viewName;
					// FIRST maps to the transaction view and SECOND to the session view; any other
					// value sends a null view name.
					switch (request.viewType) {
						case FIRST:
							viewName = "View_Transaction";
						break;
						case SECOND:
							viewName = "View_Session";
						break;
						default:
							viewName = null;
						break;
					}
					// Extract values form request
					final String objectIdentifier = request.objectIdentifier;
					// Fixed -1 selectors, passed unchanged into the get-data request.
					int recordIdentifier = -1;
					int bodySelection = -1;
					int recordSelection = -1;
					int scrollMode = -1;
					// Test if request must be executed, or a default failure
					final boolean recordIdentifierInvalid;
					if (objectIdentifier != null) {
						if (logger.isLoggable(Level.INFO)) {
							logger.info("objectIdentifier: " + objectIdentifier);
						}
						// An identifier of "-1" means the request is not sent and the code 108
						// answer goes out instead; a null identifier still runs the request.
						recordIdentifierInvalid = objectIdentifier.equalsIgnoreCase("-1");
					} else {
						recordIdentifierInvalid = false;
					}
					if (!recordIdentifierInvalid) {
						// Perform request
						final RequestMessage viewSessionRequest = RequestBuilder.buildGetDataRequest(request.login, request.password, viewName,
								recordIdentifier, bodySelection, recordSelection, scrollMode, objectIdentifier);
						// The first response sets the result text and codes of the BatchRequest; a
						// follow-up call may replace them.
						final ResponseMessage viewSessionResponse = this.processor.callWebMethod(viewSessionRequest);
						final String errorCodeText = RequestBuilder.getErrorCode(viewSessionResponse);
						final List<Integer> errorCodes = RequestBuilder.getResultCodes(viewSessionResponse);
						final BatchRequest batchRequest = new BatchRequest(errorCodeText, errorCodes);
						// Any viewType other than FIRST or SECOND adds nothing, so callback
						// receives only the first response's result.
						switch (request.viewType) {
							case FIRST: {
								final List<Reply> records = parseRecords(viewSessionResponse);
								batchRequest.conditions = records;
								// Get additionaly report line
								if (records != null && records.size() == 1) {
									// Test if request must be executed, or a default failure
									if (objectIdentifier != null) {
										// Perform request
										final RequestMessage viewTransactionRequest = RequestBuilder.buildReprintRequest(objectIdentifier, request.login, request.password, null, -1, this.processor.requestParams);
										final ResponseMessage viewTransactionResponse = this.processor.callWebMethod(viewTransactionRequest);
										String errorCode2 = RequestBuilder.getErrorCode(viewTransactionResponse);
										final List<Integer> errorCodes2 = RequestBuilder.getResultCodes(viewTransactionResponse);
										// A successful follow-up leaves the first result
										// untouched; a failing one replaces the result text and
										// appends its codes, so first codes [3] and follow-up
										// codes [5] give [3, 5].
										if (!errorCode2.equalsIgnoreCase(ResultStatus.SUCCESS.text)) {
											batchRequest.setErrorCode(errorCode2);
											if (errorCodes != null) {
												errorCodes.addAll(errorCodes2);
												batchRequest.setErrorCodes(errorCodes);
											} else {
												batchRequest.setErrorCodes(errorCodes2);
											}
										}
										final Reply record = records.get(0);
										clearRecord(viewTransactionResponse, record);
									}
								}
								break;
							}
							case SECOND: {
								final List<Label> bodies = parseLinks(viewSessionResponse);
								batchRequest.bodies = bodies;
								// Get additional report text
								if (bodies != null && bodies.size() == 1) {
									// Test if request must be executed, or a default failure
									if (objectIdentifier != null) {
										// Perform request
										final RequestMessage viewSessionRequest2 = RequestBuilder.buildReportRequest(objectIdentifier, request.login, request.password, null, -1, this.processor.requestParams);
										final ResponseMessage viewSessionResponse2 = this.processor.callWebMethod(viewSessionRequest2);
										String errorCode2 = RequestBuilder.getErrorCode(viewSessionResponse2);
										final List<Integer> errorCodes2 = RequestBuilder.getResultCodes(viewSessionResponse2);
										// Merged the same way as the reprint follow-up: the
										// failing text wins and its codes are appended to the
										// first list.
										if (!errorCode2.equalsIgnoreCase(ResultStatus.SUCCESS.text)) {
											batchRequest.setErrorCode(errorCode2);
											if (errorCodes != null) {
												errorCodes.addAll(errorCodes2);
												batchRequest.setErrorCodes(errorCodes);
											} else {
												batchRequest.setErrorCodes(errorCodes2);
											}
										}
										final Label body = bodies.get(0);
										Objects.requireNonNull(viewSessionResponse2);
										// Only the value of that single body is cleared; the
										// follow-up response itself is checked for null and
										// nothing more.
										body.value = null;
									}
								}
								break;
							}
						}
						this.callback.forwardGetDataEnded(batchRequest);
					} else {
						processFailed = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					processFailed = true;
				}
			}
		}
		// The failure answer is an ERROR BatchRequest holding the single code 108.
		if (processFailed) {
			final List<Integer> errorCodes = new ArrayList<Integer>(1);
			errorCodes.add(108);
			final BatchRequest batchRequest = new BatchRequest(ResultStatus.ERROR.text, errorCodes);
			if (callback != null) {
				callback.forwardGetDataEnded(batchRequest);
			}
		}
	}

	/**
	 * Sends a transaction or reconciliation document to request.recipient by e-mail or SMS,
	 * reading the target from request.content as "type;value"; "transaction;0" asks for the last
	 * transaction, "transaction;42" for transaction 42, and "reconciliation;42" for report 42.
	 */
	protected final void handleNotificationRequest(NotificationRequest request, String software, String version) {
		final NepLogger logger = NepLogger.instance;
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Processing notification request...");
		}
		ResponseMessage processResponse = null;
		boolean processFailed = false;
		try {
			if (callback != null) {
				final DisplayMessage authMessage = new DisplayMessage(MessageType.MESSAGE, "Envoi notification...", ConnectionKind.SENDING_NOTIFICATION);
				this.listener.postUIRequest(authMessage);
				// If no processor exists yet and serverUrls is empty, processor stays null and the
				// first callWebMethod below throws, which ends in the code 108 answer.
				if (this.processor == null) {
					if (request.serverUrls.length > 0) {
						this.processor = new WebServiceClient(request.serverUrls, request.serviceRequest.outputMode, this.context, true);
						this.processor.requestParams = new RequestParams(request.login, software, version, null, null, null);
					}
				}
				if (request.channel == NotificationChannel.EMAIL || request.channel == NotificationChannel.SMS) {
					// The content must split into exactly two parts, so "transaction;4;2" or a
					// value without a semicolon does not match.
					final String[] contentData = request.content.split(";");
					if (contentData.length == 2) {
						if (logger.isLoggable(Level.INFO)) {
							logger.info("Content: " + request.content);
						}
						// 1 for e-mail, 2 for SMS
						final int notificationMode = (request.channel == NotificationChannel.EMAIL ? 1 : 2);
						final String objectType = contentData[0];
						final String objectValue = contentData[1];
						if (objectType.equalsIgnoreCase("transaction")) {
							final RequestMessage sendNotificationRequest;
							// A value of exactly "0" picks the reprint-last request, which carries
							// the recipient and mode in a RequestRecord rather than as arguments.
							if (objectValue.contentEquals("0")) {
								final RequestRecord record = new RequestRecord();
								// The recipient goes in text and the 1-or-2 channel mode in
								// attempt.
								record.text = request.recipient;
								record.attempt = notificationMode;
								sendNotificationRequest = RequestBuilder.buildReprintLastRequest(this.processor.requestParams, record);
							} else {
								sendNotificationRequest = RequestBuilder.buildReprintRequest(objectValue, request.login, request.password, request.recipient, notificationMode, this.processor.requestParams);
							}
							processResponse = this.processor.callWebMethod(sendNotificationRequest);
						} else if (objectType.equalsIgnoreCase("reconciliation")) {
							// A reconciliation value is passed as the report identifier, with the
							// same recipient and mode as the reprint case.
							final RequestMessage sendNotificationRequest = RequestBuilder.buildReportRequest(objectValue, request.login, request.password, request.recipient, notificationMode, this.processor.requestParams);
							processResponse = this.processor.callWebMethod(sendNotificationRequest);
						} else {
							processFailed = true;
							if (logger.isLoggable(Level.SEVERE)) {
								logger.severe("The following object is not supported: " + objectType);
							}
						}
					} else {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.severe("The content has an incorrect format :" + request.content);
						}
					}
				} else {
					processFailed = true;
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("The following notification mode is not supported: " + request.channel);
					}
				}
				// The answer follows the server's result text: SUCCESS gives a SUCCESS
				// BaseRequest, any other text gives ERROR, and both carry the server's codes.
				final String errorCode = RequestBuilder.getErrorCode(processResponse);
				final List<Integer> errorCodes = RequestBuilder.getResultCodes(processResponse);
				if (errorCode.equalsIgnoreCase(ResultStatus.SUCCESS.text)) {
					final BaseRequest processNotificationResponse = new BaseRequest(ResultStatus.SUCCESS.text, errorCodes);
					callback.forwardNotificationEnded(processNotificationResponse);
				} else {
					final BaseRequest processNotificationResponse = new BaseRequest(ResultStatus.ERROR.text, errorCodes);
					callback.forwardNotificationEnded(processNotificationResponse);
				}
			} else {
				processFailed = true;
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("The extended callback is null!");
				}
			}
		} catch (Exception ex) {
			// Exceptions, including those from sending or from reading the result, give the code
			// 108 answer below.
			processFailed = true;
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("processNotificationRequest(): Exception " + ex);
			}
			ex.printStackTrace();
		}
		if (processFailed) {
			final List<Integer> errorCodes = new ArrayList<Integer>(1);
			errorCodes.add(108);
			final BaseRequest processNotificationResponse = new BaseRequest(ResultStatus.ERROR.text, errorCodes);
			if (callback != null) {
				callback.forwardNotificationEnded(processNotificationResponse);
			}
		}
	}

	/**
	 * Asks the server to send a temporary password. Every path answers through
	 * listener.forwardLoginEnded: 13 without a context, 7 without server URLs, and 108 on any
	 * exception.
	 */
	protected final void handleResetPasswordRequest(SecureRequest request, String software, String version, String appName) {
		// Outcomes: code 13 without a context, code 7 without server URLs, code 108 on an
		// exception, and REFUSED with an empty code list when the login call returns null.
		final NepLogger logger = NepLogger.instance;
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Processing reset password request...");
		}
		// Starts empty; each path adds at most one code, and the REFUSED answer sends it empty.
		final List<Integer> errorCodes = new ArrayList<Integer>(1);
		if (this.context != null) {
			try {
				final String[] serverUrls = request.getServerUrls();
				if (serverUrls != null && serverUrls.length != 0) {
					final ServiceRequest serviceRequest = request.getServiceRequest();
					// A local client built fresh on every call; it hides the processor field and
					// is never stored in it.
					final WebServiceClient processor = new WebServiceClient(serverUrls, serviceRequest.outputMode, this.context, true);
					processor.requestParams = new RequestParams(request.getLogin(), software, version, null, null, null);
					final DisplayMessage authMessage = new DisplayMessage(MessageType.MESSAGE, "Authentification serveur Monétique...", ConnectionKind.SYLAVEX_SERVER_AUTHENTICATION);
					this.listener.postUIRequest(authMessage);
					// The progress message is posted first and then Crc16.sleep is called with
					// 1000 ms, before the login request is built.
					final int TIMEOUT_MILLIS = 1000; // Milliseconds
					Crc16.sleep(TIMEOUT_MILLIS);
					final RequestMessage requestMessage = RequestBuilder.buildLoginRequest(request.getLogin(), software, appName);
					final ResponseMessage responseMessage = processor.callWebMethod(requestMessage);
					if (responseMessage != null) {
						// A server answer is not handled and ends in the failure path
						throw new NullPointerException();
					}
					// Reached only when callWebMethod returned null.
					final String resultCodeText = ResultStatus.REFUSED.text;
					final DisplayMessage displayRequest = new DisplayMessage(MessageType.QUESTION, "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée à ce compte.", 30000L, false, buttonLabels, ConnectionKind.UNKNOWN);
					this.listener.postUIRequest(displayRequest);
					final ServerResponse resetPasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
					this.listener.forwardLoginEnded(resetPasswordResponse);
				} else {
					// Failed
					final String resultCodeText = ResultStatus.ERROR.text;
					errorCodes.add(7);
					final ServerResponse resetPasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
					this.listener.forwardLoginEnded(resetPasswordResponse);
				}
			} catch (Exception ex) {
				// Failed
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("processResetPasswordRequest(): Exception " + ex);
				}
				final String resultCodeText = ResultStatus.ERROR.text;
				errorCodes.add(108);
				final ServerResponse resetPasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
				this.listener.forwardLoginEnded(resetPasswordResponse);
			}
		} else {
			final String resultCodeText = ResultStatus.ERROR.text;
			errorCodes.add(13);
			final ServerResponse resetPasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
			this.listener.forwardLoginEnded(resetPasswordResponse);
		}
	}

	/**
	 * Changes the password when request.getPassword() carries the marker prefix, sending the
	 * current password and the text after the marker as the new one; the outcome codes match the
	 * reset handler.
	 */
	protected final void handleChangePasswordRequest(SecureRequest request, String software, String version, String appName) {
		final NepLogger logger = NepLogger.instance;
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Processing change password request...");
		}
		final List<Integer> errorCodes = new ArrayList<Integer>(1);
		if (context != null) {
			try {
				final String[] serverUrls = request.getServerUrls();
				if (serverUrls == null || serverUrls.length == 0) {
					// Failed
					final String resultCodeText = ResultStatus.ERROR.text;
					errorCodes.add(7);
					final ServerResponse changePasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
					listener.forwardLoginEnded(changePasswordResponse);
				} else {
					final ServiceRequest serviceRequest = request.getServiceRequest();
					final WebServiceClient processor = new WebServiceClient(serverUrls, serviceRequest.outputMode, context, true);
					processor.requestParams = new RequestParams(request.getLogin(), software, version, null, null, null);
					final DisplayMessage authMessage = new DisplayMessage(MessageType.MESSAGE, "Authentification serveur Monétique...", ConnectionKind.SYLAVEX_SERVER_AUTHENTICATION);
					listener.postUIRequest(authMessage);
					final int TIMEOUT_MILLIS = 1000; // Milliseconds
					Crc16.sleep(TIMEOUT_MILLIS);
					// A null password or one without the marker prefix is answered with code 7,
					// the same code as a missing server URL.
					if (request.getPassword() != null && request.getPassword().startsWith("__CH@NG3_P@SSW0RD__")) {
						// replace removes every copy of the marker, so the marker followed by
						// "abc" yields the new password "abc".
						final String newPassword = request.getPassword().replace("__CH@NG3_P@SSW0RD__", "");
						final RequestMessage requestMessage = RequestBuilder.buildChangePasswordRequest(request.getLogin(), request.getCurrentPassword(), "fr", software, appName, newPassword);
						final ResponseMessage responseMessage = processor.callWebMethod(requestMessage);
						if (responseMessage != null) {
							// A server answer is not handled and ends in the failure path
							throw new NullPointerException();
						}
						// Reached only when callWebMethod returned null; the dialog reports the
						// failure and the answer is REFUSED with no codes.
						final String resultCodeText = ResultStatus.REFUSED.text;
						final DisplayMessage displayRequest = new DisplayMessage(MessageType.QUESTION, "Echec modification", 30000L, false, buttonLabels, ConnectionKind.UNKNOWN);
						listener.postUIRequest(displayRequest);
						final ServerResponse changePasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
						listener.forwardLoginEnded(changePasswordResponse);
					} else {
						// Failed
						final String resultCodeText = ResultStatus.ERROR.text;
						errorCodes.add(7);
						final ServerResponse changePasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
						listener.forwardLoginEnded(changePasswordResponse);
					}
				}
			} catch (Exception ex) {
				// Failed
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("processChangePasswordRequest(): Exception " + ex);
				}
				final String resultCodeText = ResultStatus.ERROR.text;
				errorCodes.add(108);
				final ServerResponse changePasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
				listener.forwardLoginEnded(changePasswordResponse);
			}
		} else {
			final String resultCodeText = ResultStatus.ERROR.text;
			errorCodes.add(13);
			final ServerResponse changePasswordResponse = new ServerResponse(resultCodeText, errorCodes, null, null, null, -1, null, null, -1, null);
			listener.forwardLoginEnded(changePasswordResponse);
		}
	}
}

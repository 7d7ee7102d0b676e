package app.sylavex

import android.util.Log
import client.PaymentClient
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.util.logging.Logger
import model.CurrencyInfo
import model.SecureRequest
import model.ServiceRequest
import model.TransactionKind
import model.TransactionRequest
import sylavex.client.AllPosClient

class SylavexService(private val channel: MethodChannel, private val activity: FlutterActivity, private val logger: Logger? = null) {
    private var service: PaymentClient = AllPosClient(PaymentDialogHandler(channel, activity), logger, activity, false);

    fun login(merchantId: String, terminalType: Int, isTest: Boolean) {
        val prodUrl = "https://nepsa1.sylavex.com:443/nepweb135/trx?wsdl"
        val qualifUrl = "https://qualif.sylavex.com:443/nepweb/ws?wsdl"
        // isTest picks the qualification endpoint instead of production.
        val loginRequest: SecureRequest = SecureRequest(
                merchantId,
                arrayOf(if(isTest) qualifUrl else prodUrl),
                ServiceRequest.FIRST_ALIVE,
                null,
        )
        loginRequest.setTerminalType(terminalType)
        loginRequest.setSilentMode(true)
        loginRequest.setUpdateActivated(true);

        // A failure to queue the login is logged and thrown on to the caller; the login's own
        // outcome comes as loginResponse.
        try{
            service.login(loginRequest);
        } catch (e: Exception) {
            Log.e("LOGIN", e.toString())
            throw e
        }
    }

    fun logoff() {
        service.logoff();
        service.interrupt();
        // An interrupted client's thread can't run again, so a later login gets a new client.
        service = AllPosClient(PaymentDialogHandler(channel, activity), logger, activity, false);
    }

    fun startTransaction(
            type: Any,
            amount: Long,
    ) {
        // Millisecond timestamp, so two transactions started in the same millisecond share an ID.
        val transactionId = System.currentTimeMillis().toString();
        try {
            // type must be an Int ordinal of TransactionKind; a wrong type or index throws, is logged
            // and is thrown on to the caller.
            service.startTransaction(TransactionRequest(
                TransactionKind.values()[type as Int],
                amount,
                CurrencyInfo(
                "EUR",
                2,
                978,
                ),
                false,
                transactionId,
            ));
        } catch (e: Exception) {
            Log.e("START_TRANSACTION", e.toString());
            throw e
        }
    }

    fun fetchLocalTransactions(){
        try {
            service.fetchLocalTransactionList();
        } catch (e: Exception) {
            Log.e("FETCH_LOCAL_TRANS", e.toString());
        }
    }

    fun abortCurrentTransaction(){
        service.abort();
    }

}

package app.sylavex

import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.util.logging.Logger
import w3.d_2
import w3.g_2
import w3.h_2
import w3.n_2
import w3.p_2

class SylavexService(channel: MethodChannel, activity: FlutterActivity, logger: Logger? = null) {
    private val service: v3.a_2 = t3.a_2(PaymentDialogHandler(channel, activity), logger, activity, false);

    fun login(merchantId: String, terminalType: Int, isTest: Boolean) {
        val prodUrl = "https://nepsa1.sylavex.com:443/nepweb135/trx?wsdl"
        val qualifUrl = "https://qualif.sylavex.com:443/nepweb/ws?wsdl"
        // isTest picks the qualification endpoint instead of production.
        val endpoint: h_2 = h_2(
                merchantId,
                arrayOf(if(isTest) qualifUrl else prodUrl),
                g_2.FIRST_ALIVE,
                null,
        )
        endpoint.m(terminalType)
        endpoint.l(true)
        endpoint.n(true);

        // Failures are only logged; the caller is never told.
        try{
            service.j(endpoint);
        } catch (e: Exception) {
            Log.e("LOGIN", e.toString())
        }
    }

    fun logoff() {
        service.k();
        service.interrupt();
    }

    fun startTransaction(
            type: Any,
            amount: Long,
    ) {
        // Millisecond timestamp, so two transactions started in the same millisecond share an ID.
        val transactionId = System.currentTimeMillis().toString();
        try {
            // type must be an Int ordinal of p_2; a wrong type or index throws and is only logged.
            service.l(n_2(
                p_2.values()[type as Int],
                amount,
                d_2(
                "EUR",
                2,
                978,
                ),
                false,
                transactionId,
            ));
        } catch (e: Exception) {
            Log.e("START_TRANSACTION", e.toString());
        }
    }

    fun fetchLocalTransactions(){
        try {
            service.i();
        } catch (e: Exception) {
            Log.e("FETCH_LOCAL_TRANS", e.toString());
        }
    }

    fun abortCurrentTransaction(){
        service.h();
    }

}

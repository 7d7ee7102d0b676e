/*
 * Bridges the Flutter method channel named "sylavex" to a SylavexService. The channel is created
 * on engine attach, but calls are handled only once an activity is attached and the service is
 * built around that channel and activity. Each call's arguments are read and forwarded, then
 * answered with success(null); unknown method names get notImplemented.
 */
package app.sylavex

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SylavexPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var sylavexService: SylavexService

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sylavex");
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Throws ClassCastException if the host activity is not a FlutterActivity.
        val activity = binding.activity as FlutterActivity;
        sylavexService = SylavexService(channel, activity)
        // Registered after the service is built, so no call can reach an uninitialised
        // sylavexService.
        channel.setMethodCallHandler(this);
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "login" -> {
                // Each !! throws if its argument is missing, so login needs merchantId,
                // terminalType and isTest.
                val merchantId = call.argument<String>("merchantId")!!
                // Read as Number because the channel may decode an integer as Int or Long; toInt
                // narrows either.
                val terminalType = call.argument<Number>("terminalType")!!.toInt()
                val isTest = call.argument<Boolean>("isTest")!!
                sylavexService.login(merchantId, terminalType, isTest);
                // Success only means the call was handed off; the login's outcome comes as
                // loginResponse.
                result.success(null)
            }
            "logoff" -> {
                sylavexService.logoff();
                result.success(null)
            }
            "initTransaction" -> {
                // Passed untyped; the service casts it to Int as a TransactionKind ordinal.
                val type = call.argument<Any>("type")!!;
                // Amount in hundredths of a euro, e.g. 12.50 EUR arrives as 1250.
                val centimes = call.argument<Number>("centimes")!!.toLong();
                sylavexService.startTransaction(type, centimes);
                result.success(null)
            }
            "fetchLocalTransactions" -> {
                sylavexService.fetchLocalTransactions();
                result.success(null)
            }
            "abortCurrentTransaction" -> {
                sylavexService.abortCurrentTransaction();
                result.success(null)
            }
            "authenticationResponse" -> {
                val success = call.argument<Boolean>("success")!!;
                // Goes to the shared PaymentDialogHandler, not to sylavexService.
                PaymentDialogHandler.setAuthenticated(success);
                result.success(null)
            }
            else -> result.notImplemented();
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler; the service and its client stay in place until a later
        // activity attach replaces them.
        channel.setMethodCallHandler(null);
    }

    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
}

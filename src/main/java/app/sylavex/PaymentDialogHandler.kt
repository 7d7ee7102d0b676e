/*
 * Connects payment-terminal callbacks to a Flutter MethodChannel and to native dialogs. Login and
 * transaction results become status maps sent as channel calls on the main thread. postUIRequest
 * blocks its calling thread: it clears the shared lastResult, may wait for setAuthenticated, shows
 * a dialog on the main thread, then polls once per second until a click writes lastResult or the
 * timeout ends. It must run off the main thread, because the dialog is posted to the main looper
 * while the caller sleeps.
 */
package app.sylavex

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.widget.EditText
import app.message.ResultStatus
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import model.ServerResponse
import model.TerminalInformation
import model.TransactionResult
import ui.DisplayMessage
import ui.MessageListener
import ui.MessageType

class PaymentDialogHandler(
        private val channel: MethodChannel,
        private val activity: FlutterActivity

) : MessageListener {

    /**
     * State shared by every instance; volatile so the polling worker thread sees values written by
     * main-thread click handlers and setAuthenticated.
     */
    companion object {
        // String variable to store user's response
        @Volatile private var lastResult: String? = null

        @Volatile private var authenticated: Boolean? = null

        /**
         * A non-null value ends the authentication wait in postUIRequest: true lets the dialog
         * proceed, while false makes it return null.
         */
        fun setAuthenticated(authenticated: Boolean?) {
            this.authenticated = authenticated
        }
    }

    /**
     * MENU and KEYS_ENTRY have their own builders; every other non-MESSAGE type gets a question
     * dialog.
     */
    private fun createDialog(newMessage: DisplayMessage): AlertDialog {
        return when (newMessage.type) {
            MessageType.MENU -> createMenuDialog(newMessage)
            MessageType.KEYS_ENTRY -> createKeysDialog(newMessage)
            else -> createQuestDialog(newMessage)
        }
    }

    /**
     * Needs at least one option: with options[0]="PIN" and typed digits 1234 the answer is
     * "PIN;1234". Abandonner stores "", which is non-null and so ends the wait just like an
     * answer.
     */
    private fun createKeysDialog(newMessage: DisplayMessage): AlertDialog {
        val dialog = AlertDialog.Builder(activity, R.style.DialogTheme)
        val editText = EditText(activity)
        // Numeric entry with masked digits
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        dialog.apply {
            setCancelable(false)
            setMessage(newMessage.text)
            setView(editText)
            setPositiveButton("Valider") { _, _ ->
                lastResult = newMessage.options[0] + ";" + editText.text
                Log.d("KEYS_DIALOG_RESPONSE", newMessage.options[0])
            }
            setNegativeButton("Abandonner") { _, _ ->
                lastResult = ""
                Log.d("KEYS_DIALOG_RESPONSE", "")
            }
        }
        return dialog.create()
    }

    private fun createMenuDialog(newMessage: DisplayMessage): AlertDialog {
        val dialog = AlertDialog.Builder(activity, R.style.DialogTheme)
        dialog.apply {
            setCancelable(false)
            setTitle(newMessage.text)
            // A tapped item closes the dialog, and its label becomes the answer.
            setItems(newMessage.options) { _, which ->
                val result = newMessage.options[which]
                lastResult = result
                Log.d("MENU_DIALOG_RESPONSE", result)
            }
        }
        return dialog.create()
    }

    private fun createQuestDialog(newMessage: DisplayMessage): AlertDialog {
        val dialog = AlertDialog.Builder(activity, R.style.DialogTheme)
        dialog.apply {
            setCancelable(false)
            setMessage(newMessage.text)
            // options[0] labels the positive button, and a second option adds a negative one. Any
            // further options are ignored, and a click stores the label of the button pressed.
            setPositiveButton(newMessage.options[0]) { _, _ ->
                val result = newMessage.options[0]
                lastResult = result
                Log.d("QUEST_DIALOG_RESPONSE", result)
            }
            if (newMessage.options.size > 1) {
                setNegativeButton(newMessage.options[1]) { _, _ ->
                    val result = newMessage.options[1]
                    lastResult = result
                    Log.d("QUEST_DIALOG_RESPONSE", result)
                }
            }
        }
        return dialog.create()
    }

    override fun forwardLoginEnded(loginResponse: ServerResponse?) {
        // Status starts as ERROR, so a null response sends ERROR without an error key. The error
        // key takes the first extended result even on success, where it may be null.
        val response: MutableMap<String, Any?> =
                mutableMapOf("status" to ResponseStatus.ERROR.ordinal)
        loginResponse?.let {
            if (it.result == ResultStatus.SUCCESS.text) {
                response["status"] = ResponseStatus.SUCCESS.ordinal
            }
            response["error"] = it.extendedResults?.getOrNull(0)
        }
        // Flutter channel calls must happen on the platform main thread, so every invokeMethod
        // here is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("loginResponse", response)
        }
    }

    override fun forwardTransactionEnded(transactionResponse: TransactionResult?) {
        // A null result sends nothing. A successful result carries transactionId but no error, and
        // a failed one the reverse.
        transactionResponse?.let {
            val response: Map<String, Any?> = if (it.result == ResultStatus.SUCCESS.text) {
                mapOf(
                        "status" to ResponseStatus.SUCCESS.ordinal,
                        "transactionId" to it.transactionId,
                        "customerTicket" to it.customerTicket,
                        "merchantTicket" to it.merchantTicket,
                        "localTransactionsCount" to it.localTransactionsCount
                )
            } else {
                mapOf(
                        "status" to ResponseStatus.ERROR.ordinal,
                        "error" to it.extendedResults?.getOrNull(0),
                        "customerTicket" to it.customerTicket,
                        "merchantTicket" to it.merchantTicket,
                        "localTransactionsCount" to it.localTransactionsCount
                )
            }
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("transactionResponse", response)
            }
        }
    }

    /**
     * Local transaction counts and terminal information are not forwarded to Flutter.
     */
    override fun forwardLocalTransactionCount(count: Int) {
    }

    override fun forwardTerminalInfo(information: TerminalInformation?) {
    }


    override fun postUIRequest(inputToDisplay: DisplayMessage?): String? {
        Log.i("UI_REQUEST", inputToDisplay?.toMap().toString())
        // Cleared first, so an answer left over from an earlier dialog is not taken as this one's.
        lastResult = null
        inputToDisplay!!.let {
            if (it.type !== MessageType.MESSAGE) {
                // Converts the millisecond timeout to whole seconds, so 30500 gives 30 polls and
                // anything under 1000 gives no wait. The same counter serves both loops: if
                // authentication takes 10 of 30 seconds, the dialog gets about 20.
                var timeoutSeconds = it.timeout / 1000
                if (it.isAuthenticationRequired) {
                    Log.d("UI_REQUEST", "AUTHENTICATION_NEEDED")
                    // Reset so that an earlier true is not reused. Flutter gets the request
                    // through uiRequest, and its answer arrives through setAuthenticated.
                    authenticated = null
                    Handler(Looper.getMainLooper()).post {
                        channel.invokeMethod("uiRequest", it.toMap())
                    }
                    // Polls once per second until authenticated is set or the timeout runs out
                    while (authenticated == null && timeoutSeconds-- > 0) {
                        Thread.sleep(1000)
                        Log.d("TIMEOUT_IN_SECOND", timeoutSeconds.toString())
                    }
                    // Both a false reply and a timeout, where the value is still null, return null
                    // without showing a dialog.
                    if (authenticated != true) {
                        Log.d("UI_REQUEST", "AUTHENTICATION_FAILED")
                        return null
                    }
                    Log.d("UI_REQUEST", "AUTHENTICATION_SUCCESS")
                }
                // Assigned only inside the posted runnable. The dismiss runnable is posted later
                // to the same looper, which runs posts in order, so the assignment has already
                // been attempted by then.
                lateinit var dialog: AlertDialog
                Handler(Looper.getMainLooper()).post {
                    try {
                        // Buttons are coloured only after show(), because AlertDialog creates them
                        // then. Any failure is only logged, and the worker keeps polling.
                        dialog = createDialog(it).apply { show() }
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(Color.parseColor("#FF378cf6"))
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(Color.parseColor("#CF378cf6"))
                    } catch (e: Exception) {
                        Log.e("BUILD_DIALOG", e.toString())
                    }

                }
                // Polls once per second until the user answers or the timeout runs out
                while (lastResult == null && timeoutSeconds-- > 0) {
                    Thread.sleep(1000)
                    Log.d("TIMEOUT_IN_SECOND", timeoutSeconds.toString())
                }
                if (lastResult == null) {
                    // On timeout, the open dialog is dismissed on the main thread, and null is
                    // returned.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            dialog.dismiss()
                        } catch (e: Exception) {
                            Log.e("DISMISS_DIALOG", e.toString())
                        }
                    }
                }
            } else {
                dispatchUiRequest(it)
            }
            // Holds the answer, or null after a timeout. For MESSAGE requests it is whatever
            // lastResult holds, normally null from the reset.
            return lastResult
        }
    }

    /**
     * Sends the message to Flutter as uiRequest without waiting for any reply.
     */
    private fun dispatchUiRequest(inputToDisplay: DisplayMessage) {
        inputToDisplay.let {
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("uiRequest", it.toMap())
            }
        }
    }
}

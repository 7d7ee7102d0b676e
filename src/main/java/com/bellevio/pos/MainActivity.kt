/*
 * Bridges a Flutter app to the device over one MethodChannel: Dart may call "scan" or
 * "getPosModel", and scan results come back later as a "scanResponse" call. Scanning launches an
 * external scanner activity with request code 1; onActivityResult picks out that code, gathers the
 * values and posts them to the channel on the main thread.
 */
package com.bellevio.pos

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {

    private val channelName = "com.bellevio.pos"
    private var channel: MethodChannel? = null
    private var scanValue:String = ""

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        if (channel == null) {
            channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        }
        // For scan, the handler answers true as soon as the scanner is launched, not when a code
        // is read.
        channel!!.setMethodCallHandler { call, result ->
            var value:Any = true
            if (call.method == "scan") {
                value = startScan()
            }else if(call.method == "getPosModel"){
                value = getDeviceModel()
                if(value.isEmpty()){
                    result.error("", "Error in <getPosModel>", "no")
                    return@setMethodCallHandler
                }
            }
            else {
                result.notImplemented()
                return@setMethodCallHandler
            }
            result.success(value)
        }
    }

    private fun getDeviceModel():String{
        return Build.MODEL
    }

    private fun startScan():Boolean {
            val intent = Intent("com.summi.scan")
            intent.setPackage("com.sunmi.sunmiqrcodescanner")
            startActivityForResult(intent, 1)
            return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
                val value: MutableMap<String, Any?> =  HashMap()
                if (data != null) {
                    // Each entry overwrites the id key, so with several scanned items only the
                    // last VALUE is sent; no data yields an empty map.
                    val result = data.extras!!.getSerializable("data") as ArrayList<HashMap<String, in Any>>?
                    result!!.forEach { item ->
                        value["id"] = item["VALUE"]
                    }
                }
                // Posting to the main looper runs invokeMethod on the main thread.
                Handler(Looper.getMainLooper()).post {
                    channel!!.invokeMethod("scanResponse", value);
                }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}

/*
 * Renders a PrintDocumentAdapter into a file by driving its layout and write steps by hand with
 * fixed print attributes. Layout runs first, and the file is opened and all pages are written only
 * once layout finishes. The outcome reaches PrintCallback as either an absolute path or a bare
 * error.
 */
package app.print

import android.os.CancellationSignal
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File

class PrintToFile(private val printAttributes: PrintAttributes) {
    fun printToFile(printAdapter: PrintDocumentAdapter, path: File, fileName: String, callback: PrintCallback) {

        // The layout callback alone decides whether writing starts; a failed layout never opens
        // the file.
        printAdapter.onLayout(null, printAttributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // Every page is written into a new descriptor from openFile for this call, closed
                // once the write ends.
                val descriptor = openFile(path, fileName)
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), descriptor, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        super.onWriteFinished(pages)
                        descriptor.close()

                        // An empty page list counts as failure even though the write finished, so
                        // no path is reported.
                        if (pages.isEmpty()) {
                            callback.onError()
                            return
                        }
                        val file = File(path, fileName)
                        callback.onSuccess(file.absolutePath)
                    }

                    // Failure and cancellation both close the descriptor and map to the same
                    // onError, so the caller cannot tell them apart.
                    override fun onWriteFailed(error: CharSequence?) {
                        descriptor.close()
                        callback.onError()
                    }

                    override fun onWriteCancelled() {
                        descriptor.close()
                        callback.onError()
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                callback.onError()
            }
        }, null)
    }

    interface PrintCallback {
        fun onSuccess(filePath: String)

        fun onError()
    }
}

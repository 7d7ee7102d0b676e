/*
 * Chooses how to record a suppressed exception by Android SDK level, read reflectively once: from
 * KITKAT up, or when the level is unknown, addSuppressed is called directly, otherwise the
 * reflective base path runs.
 */
package app.android

import android.os.Build
import app.throwable.ThrowableSuppressor

/**  Implementation of [ThrowableSuppressor] that calls `Throwable.addSuppressed`
 *  directly on API level 19 and above, or when the API level is unknown.
 *
 */
open class ApiLevelSuppressor : ThrowableSuppressor() {
    private object SdkVersion {
        val sdkInt: Int?

        init {
            val version: Int? = try {
                val buildVersion = Class.forName("android.os.Build\$VERSION")
                buildVersion.getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                null
            }
            // A missing, non-Int or non-positive value such as 0 becomes null, which isSdkAtLeast
            // treats as new enough.
            sdkInt = if (version != null && version > 0) version else null
        }
    }

    private fun isSdkAtLeast(atLeast: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= atLeast
    }


    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }
}

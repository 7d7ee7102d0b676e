/*
 * Opens a file for writing under a directory, creating both when missing; the caller owns and
 * closes the descriptor.
 */
package app.print

import android.os.ParcelFileDescriptor
import java.io.File

fun openFile(directory: File, fileName: String): ParcelFileDescriptor = openDescriptor(directory, fileName)

private fun openDescriptor(directory: File, fileName: String): ParcelFileDescriptor {
    if (!directory.exists()) {
        directory.mkdirs()
    }

    File(directory, fileName).createNewFile()

    // Truncation empties any earlier contents.
    return ParcelFileDescriptor.open(File(directory, fileName), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
}

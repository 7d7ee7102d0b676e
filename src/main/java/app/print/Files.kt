package app.print

import android.os.ParcelFileDescriptor
import java.io.File

fun openFile(file: File, fileName: String): ParcelFileDescriptor = openDescriptor(file, fileName)

private fun openDescriptor(file: File, fileName: String): ParcelFileDescriptor {
    // Missing parent folders are created first so createNewFile can succeed.
    if (!file.exists()) {
        file.mkdirs()
    }

    File(file, fileName).createNewFile()

    return ParcelFileDescriptor.open(File(file, fileName), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
}

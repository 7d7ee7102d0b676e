/*
 * Reads a whole file as text in the given charset, closing the stream afterwards.
 */
package app.io

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

fun File.readText(charset: Charset): String =
    InputStreamReader(FileInputStream(this), charset).use { it.readText() }

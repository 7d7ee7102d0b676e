/*
 * Checks the project's small Kotlin helpers on in-memory data. They cover reading text, copying in
 * chunks and starting a suspend block with an explicit completion. They also cover calling a
 * FlowCollector's emit as a plain function and mapping classes to their boxed Java types.
 */
package app

import app.coroutine.startCoroutine
import app.flow.FlowHolder
import app.io.copyTo
import app.io.readText
import app.reflect.javaObjectType
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Test

/** The small Kotlin helpers. */
class KotlinHelpersTest {

    @Test
    fun ioHelpersReadAndCopyEverything() {
        val file = File.createTempFile("text", ".txt").apply { deleteOnExit() }
        file.writeBytes(byteArrayOf(0x63, 0xE9.toByte()))
        // In ISO-8859-1, 0x63 is 'c' and 0xE9 is 'é', so each byte becomes exactly one character.
        assertEquals("c\u00E9", file.readText(Charsets.ISO_8859_1))
        assertEquals("", StringReader("").readText())
        val writer = StringWriter()
        // With a buffer of 2, the five characters are copied in reads of 2, 2 and 1, and the
        // returned total is 5.
        assertEquals(5L, StringReader("hello").copyTo(writer, 2))
        assertEquals("hello", writer.toString())
        val out = ByteArrayOutputStream()
        assertEquals(3L, ByteArrayInputStream(byteArrayOf(1, 2, 3)).copyTo(out, 2))
        assertEquals(listOf<Byte>(1, 2, 3), out.toByteArray().toList())
    }

    @Test
    fun startCoroutineResumesWithResultFailureOrLater() {
        val results = mutableListOf<Result<Int>>()
        val completion = Continuation<Int>(EmptyCoroutineContext) { results.add(it) }
        startCoroutine<String, Int>({ length }, "four", completion)
        val failure = IllegalStateException()
        startCoroutine<String, Int>({ throw failure }, "", completion)
        var later: Continuation<Int>? = null
        startCoroutine<String, Int>({ suspendCoroutine { later = it } + 1 }, "", completion)
        // Only two results so far: the third block is suspended and has not called completion yet.
        assertEquals(listOf(Result.success(4), Result.failure<Int>(failure)), results)
        // Resuming with 6 finishes the block as 6 + 1, so completion receives success(7) as the
        // third result.
        later!!.resume(6)
        assertEquals(Result.success(7), results[2])
    }

    @Test
    fun emitterCallsEmitAsAPlainFunction() {
        val seen = mutableListOf<Any>()
        val collector = FlowCollector<Any> { seen.add(it) }
        assertEquals(Unit, FlowHolder.emitter(collector, "x", Continuation(EmptyCoroutineContext) {}))
        assertEquals(listOf("x"), seen)
    }

    @Test
    fun javaObjectTypeBoxesPrimitivesOnly() {
        assertEquals(Integer::class.java, Int::class.javaObjectType)
        assertEquals(java.lang.Boolean::class.java, Boolean::class.javaObjectType)
        // Void.TYPE is the primitive void class, and javaObjectType maps it to java.lang.Void.
        // Classes that are already boxed, or are not primitive, come back unchanged.
        assertEquals(Void::class.java, Void.TYPE.kotlin.javaObjectType)
        assertEquals(Integer::class.java, Integer::class.javaObjectType)
        assertEquals(String::class.java, String::class.javaObjectType)
    }
}

package com.solvono.yourtv

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpExchange
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Clears what outlives a test in a shared sandbox: the view-model factory keeps the first test's application. */
fun resetSharedState() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [cond] holds or [ms] have passed; tells which. */
fun poll(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.nanoTime() + ms * 1_000_000
    while (!cond()) {
        if (System.nanoTime() >= end) return false
        Thread.sleep(50)
        idle()
    }
    return true
}

/** Idles the main looper until [cond] holds; fails after [ms]. */
fun waitFor(what: String = "condition", ms: Long = 10_000, cond: () -> Boolean) = assertTrue("timed out: $what", poll(ms, cond))

/** [seconds] of 8 kHz mono 16-bit silence, with [text] at the start of its samples. */
fun wav(seconds: Int, text: String = ""): ByteArray {
    val data = seconds * 16000
    val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data).put(text.toByteArray())
    return b.array()
}

/** Answers the request with [status] and [body] (of unknown length when [chunked]), or with no body when it is null. */
fun HttpExchange.reply(body: ByteArray?, status: Int = if (body == null) 404 else 200, chunked: Boolean = false) {
    sendResponseHeaders(status, if (chunked) 0 else body?.size?.toLong() ?: -1)
    body?.let { responseBody.write(it) }
    close()
}

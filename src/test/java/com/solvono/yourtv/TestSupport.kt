package com.solvono.yourtv

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Clears what outlives a test in a shared sandbox: the view-model factory keeps the first test's application. */
fun resetSharedState() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}

/** Idles the main looper until [cond] holds; fails after 10 s. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!cond()) {
        assertTrue("timed out: $what", System.nanoTime() < end)
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** [seconds] of 8 kHz mono 16-bit silence, with [text] at the start of its samples. */
fun wav(seconds: Int, text: String = ""): ByteArray {
    val data = seconds * 16000
    val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data).put(text.toByteArray())
    return b.array()
}

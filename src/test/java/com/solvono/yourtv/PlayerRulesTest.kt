/*
 * Exercises the player's recovery rules by calling PlayerListener and PlaybackAnalyticsListener
 * directly on a started activity's PlayerFragment, without real streams. Channels are built with
 * numbered local sources, and a reflection proxy replaces ExoPlayer where a ready player with
 * chosen times is needed. The tests trace source switching and retries on errors, and stall
 * handling. They also cover the time overlay for VOD and live, and the capped stable-source list
 * that restores the last channel at the next start. Settings are wiped before each test and
 * activities destroyed after it.
 */
package com.solvono.yourtv

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.data.PlaybackSource
import app.data.SourceType
import app.model.Channel
import app.ui.AppSettings
import app.ui.IoTaskCoroutine
import app.ui.PlaybackAnalyticsListener
import app.ui.PlayerFragment
import app.ui.PlayerListener
import com.solvono.yourtv.data.TV
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerRulesTest {
    private val started = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun clear() {
        // Wiping every setting keeps one test's saved channels and sources out of the next test.
        AppSettings.sp.edit().clear().putString("server_url", "http://127.0.0.1:9").commit()
    }

    @After
    fun end() = started.forEach { it.pause().stop().destroy() }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()


    private fun channel(id: Int, sources: Int, type: SourceType = SourceType.IPTV) = Channel(TV(name = "c$id", id = id,
        number = id, uris = (1..sources).map { PlaybackSource("http://127.0.0.1:9/$id/$it", type) }))

    private fun error(code: Int) = PlaybackException("test", null, code)

    /**
     * Kotlin's toString on a null URI yields "null", so this does not throw when no media item is
     * set.
     */
    private fun PlayerFragment.playing() = player.currentMediaItem?.localConfiguration?.uri.toString()

    /** A player in the ready state with the given times, standing in for a loaded stream. */
    private fun fakePlayer(times: () -> LongArray) = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader,
        arrayOf(ExoPlayer::class.java)) { _, m, _ ->
        when (m.name) {
            "getDuration" -> times()[0]
            "getCurrentPosition" -> times()[1]
            "getBufferedPosition" -> times()[2]
            "getCurrentLiveOffset" -> times()[3]
            "getPlaybackState" -> Player.STATE_READY
            "isPlaying", "isCommandAvailable", "getPlayWhenReady" -> true
            else -> when (m.returnType) {
                // Unlisted methods get their return type's default; a proxy handler returning null
                // for a primitive return type would throw NullPointerException on unboxing.
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                java.lang.Float.TYPE -> 0f
                else -> null
            }
        }
    } as ExoPlayer

    @Test
    fun errorsMoveToNextSourceRetryAndGiveUp() {
        val activity = start()
        val f = activity.playerFragment
        val c = f.playbackController
        val l = PlayerListener(c)
        val a = channel(1, 3).also { f.channel = it }
        // A malformed manifest switches source at once, with no retry on the same one.
        l.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED))
        l.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)) // repeat within 2 s: ignored
        assertEquals(1, a.videoIndex)
        assertEquals("http://127.0.0.1:9/1/2", f.playing())
        repeat(2) { l.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)) }
        assertEquals(1 to 2, a.videoIndex to a.retryCount()) // retried on the same source
        // The third container error, after two retries, moves on to source 3 and resets the count.
        l.onPlayerError(error(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED))
        assertEquals(2 to 0, a.videoIndex to a.retryCount())

        // Other errors: the next source while retries remain.
        val b = channel(2, 2).also { f.channel = it }
        // Zeroing lastSwitch clears the 2 s guard left by the switches above.
        c.lastSwitch = 0
        l.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(1 to 1, b.videoIndex to b.retryCount())
        assertEquals("http://127.0.0.1:9/2/2", f.playing())
        // A web source switches only on 2001/2002.
        val w = channel(3, 2, SourceType.WEBVIEW).also { f.channel = it }
        l.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertEquals(0 to 0, w.videoIndex to w.retryCount())

        // Retries used up, no playlist sources: a one-source channel gives up, a channel with sources moves on.
        val single = channel(4, 1).apply { setRetryCount(3); isStable.set(true) }
        f.channel = single
        l.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertFalse(single.isStable.get())
        assertEquals(0, single.retryCount())
        assertTrue(activity.errorFragment.isAdded)
        val vm = activity.viewModel
        val next = channel(6, 1)
        // With b current and next after it in the list, exhausted retries move playback on to the
        // following channel.
        vm.channels.addAll(listOf(b, next))
        vm.currentChannel.value = b
        f.channel = b.apply { setRetryCount(3) }
        l.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        assertSame(next, vm.currentChannel.value)

        // With playlist sources and auto-switch on, a channel with other sources falls back to a stable source.
        runBlocking { IoTaskCoroutine(channel(9, 1), 4).invoke() }
        AppSettings.sp.edit().putString("sources", """[{"id":"s","uri":"http://127.0.0.1:9/list"}]""").commit()
        f.channel = b.apply { setRetryCount(3) }
        l.onPlayerError(error(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        idle()
        assertEquals("c9", vm.currentChannel.value?.tv?.name)
    }

    @Test
    fun stallsReloadThenSwitchSource() {
        val f = start().playerFragment
        val c = f.playbackController
        val l = PlayerListener(c)
        val b = channel(2, 2)
        f.play(b)
        f.player.seekTo(5000)
        c.bufferingEvents.clear() // the start's own buffering
        c.windowStart = 0
        c.lastBufferingTime = 0
        val now = System.currentTimeMillis()
        c.playingSince = now
        l.onPlaybackStateChanged(Player.STATE_BUFFERING) // first 10 s of playback: not counted
        assertTrue(c.bufferingEvents.isEmpty())
        c.playingSince = now - 20000
        c.bufferingEvents.addAll(listOf(now - 8000, now - 6000, now - 4000, now - 2000))
        l.onPlaybackStateChanged(Player.STATE_BUFFERING) // fifth stall in 10 s: next source
        assertEquals(1, b.videoIndex)
        assertEquals("http://127.0.0.1:9/2/2", f.playing())
        c.lastBufferingTime = 0
        // windowStart 21 s back makes this stall count as 20 s of buffering; source 2 was chosen
        // moments ago, so the rebuild keeps index 1 and adds one retry.
        c.windowStart = now - 21000
        l.onPlaybackStateChanged(Player.STATE_BUFFERING) // 20 s buffering: same source rebuilt; no switch within 5 s
        assertEquals(1 to 1, b.videoIndex to b.retryCount())
        // READY after a stall clears the count and the window, here with the last stall 3 s ago.
        c.lastBufferingTime = now - 3000
        l.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(0 to 0L, c.bufferingCount to c.windowStart)
    }

    @Test
    fun overlayShowsVodAndLiveTimes() {
        val f = start().playerFragment
        f.channel = channel(3, 1)
        // Duration 3 725 000 ms reads 1:02:05 and position 65 000 ms reads 01:05.
        var times = longArrayOf(3_725_000, 65_000, 130_000, 0)
        val real = f.player
        // The lambda reads times on every call, so reassigning it changes what the fake reports;
        // entries are duration, position, buffered position and live offset, in ms.
        f.player = fakePlayer { times }
        try {
            val t = Timeline.EMPTY
            PlaybackAnalyticsListener(f).onIsPlayingChanged(AnalyticsListener.EventTime(0, t, 0, null, 0, t, 0, null, 0, 0), true)
            idle() // the posted progress updater runs
            val b = f.binding!!
            assertEquals("01:05 1:02:05 17", "${b.currentTime.text} ${b.totalTime.text} ${b.seekBar.progress}")
            // Unknown duration with a 1 800 000 ms live offset, 30 minutes behind the edge, shows
            // -30:00 against LIVE.
            times = longArrayOf(C.TIME_UNSET, 0, 0, 1_800_000)
            f.playerOverlay.updateProgress()
            assertEquals("-30:00 LIVE 250", "${b.currentTime.text} ${b.totalTime.text} ${b.seekBar.progress}")
            // Zero offset is the live edge: both labels read LIVE and seeking is disabled.
            times = longArrayOf(C.TIME_UNSET, 0, 0, 0)
            f.playerOverlay.updateProgress()
            assertEquals("LIVE LIVE", "${b.currentTime.text} ${b.totalTime.text}")
            assertFalse(b.seekBar.isEnabled)
        } finally {
            // Restored in finally so the activity is torn down with the real ExoPlayer even when
            // an assertion fails.
            f.player = real
        }
    }

    @Test
    fun playedChannelSavedCappedCountedAndRestoredAtStart() {
        val first = start()
        val f = first.playerFragment
        // selectSource(1) makes the second source current, so the saved entry's first URI must be
        // /7/2.
        val ch = channel(7, 2).apply { selectSource(1) }
        runBlocking { IoTaskCoroutine(channel(8, 1), 4).invoke() }
        // The entry saved for channel 8 gives a template for filler entries of the same shape.
        val e = AppSettings.stableSources()[0]
        // Two hundred entries with ids 1000 to 1199 and lastUsed 1 to 200; id 1000 is the least
        // recently used.
        val old = (0 until 200).map { e.copy(id = 1000 + it, lastUsed = it + 1L) }
        AppSettings.sp.edit().putString("stable_sources", AppSettings.gson.toJson(old, AppSettings.sourceListType)).commit()
        val real = f.player
        f.player = fakePlayer { longArrayOf(0, 0, 0, 0) }
        f.channel = ch
        PlayerListener(f.playbackController).onIsPlayingChanged(true) // steady playback saves the channel
        f.player = real
        waitFor("channel saved") { AppSettings.stableSources().any { it.id == 7 } }
        val saved = AppSettings.stableSources()
        // Channel 7 joins a full list: the size stays 200 and the new entry comes first.
        assertEquals(200, saved.size)
        assertEquals(7, saved[0].id)
        assertEquals("http://127.0.0.1:9/7/2", saved[0].uris[0].url)
        assertTrue(saved.none { it.id == 1000 }) // the oldest went over the cap
        runBlocking {
            // Four of these calls for id 1199 remove its entry, while three for channel 7 leave
            // its failCount at 3.
            repeat(4) { IoTaskCoroutine(Channel(TV(id = 1199)), 6).invoke() }
            repeat(3) { IoTaskCoroutine(ch, 6).invoke() }
        }
        assertNull(AppSettings.stableSources().find { it.id == 1199 })
        assertEquals(3, AppSettings.stableSources().first { it.id == 7 }.failCount)

        started.removeAt(0).pause().stop().destroy()
        // A fresh start reads the stable-source list and plays channel 7 on its saved second
        // source.
        val restored = start()
        idle()
        assertEquals("c7", restored.viewModel.currentChannel.value?.tv?.name)
        assertEquals("http://127.0.0.1:9/7/2", restored.playerFragment.playing())
    }
}

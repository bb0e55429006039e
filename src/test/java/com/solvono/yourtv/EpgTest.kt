/*
 * Runs the programme guide end to end. An XMLTV document is served from a local HTTP server whose
 * URL rides in the M3U header's x-tvg-url, and the view model loads that playlist. The test waits
 * until programmes are attached to channels, then checks name matching and the on-disk cache. The
 * cache must serve a second load after the server is stopped. Finally the guide list opened with
 * the Guide key is checked, including row colours, focus and wrap-around.
 */
package com.solvono.yourtv

import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import app.model.Channel
import app.ui.SimpleServer
import com.solvono.yourtv.data.TV
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The programme guide (issue 6): XMLTV fetched from a local server, matched, cached and listed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class EpgTest {
    /**
     * Formats epoch seconds as XMLTV timestamps, digits followed by a numeric zone, pinned to UTC
     * so the text does not depend on the machine's zone.
     */
    private val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun t(s: Long) = fmt.format(Date(s * 1000))
    /**
     * Builds one programme element for channel id ch running from a to b, both in epoch seconds.
     */
    private fun prog(ch: String, a: Long, b: Long, title: String) =
        "<programme channel=\"$ch\" start=\"${t(a)}\" stop=\"${t(b)}\"><title lang=\"en\">$title</title></programme>"


    @Test
    fun guideIsMatchedCachedAndListed() {
        // Whole seconds around now: c1 gets a past, a live and a future programme, with Live
        // spanning now-1800 to now+1800, and c2's Headlines spans now-600 to now+600.
        val now = System.currentTimeMillis() / 1000
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
<channel id="c1"><display-name>CCTV1</display-name></channel><channel id="c2"><display-name>News</display-name></channel>
${prog("c1", now - 7200, now - 1800, "Early")}${prog("c1", now - 1800, now + 1800, "Live")}${prog("c1", now + 1800, now + 3600, "Late")}
${prog("c2", now - 600, now + 600, "Headlines")}</tv>"""
        // Port 0 lets the system choose a free port, read back through server.address.port for the
        // playlist header.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/epg.xml") { ex -> ex.reply(xml.toByteArray()) }
        server.start()
        val m3u = """#EXTM3U x-tvg-url="http://127.0.0.1:${server.address.port}/epg.xml"
#EXTINF:-1 tvg-name="Cctv1" group-title="G",CCTV-1
http://127.0.0.1:9/1
#EXTINF:-1 tvg-name="Other" group-title="G",Other
http://127.0.0.1:9/2
"""
        val c = Robolectric.buildActivity(MainActivity::class.java)
        // Set on the activity before setup() runs its lifecycle, as MenuKeysTest.open does.
        c.get().httpServer = SimpleServer(c.get())
        val a = c.setup().get()
        idle()
        val vm = a.viewModel
        vm.loadSource(m3u, null, "test://e", "e")
        // A channel without a name is matched by its title.
        val untitled = Channel(TV(name = "", title = "NEWS", group = "G"))
        vm.channels.add(untitled)
        waitFor { vm.channels[0].epgModel.value != null && untitled.epgModel.value != null }
        // With the server stopped, the second load below can only take programmes from the cache
        // file.
        server.stop(0)
        assertEquals(listOf("Early", "Live", "Late"), vm.channels[0].epgModel.value!!.map { it.title })
        assertEquals((now - 1800).toInt(), vm.channels[0].epgModel.value!![1].beginTime)
        assertEquals("Headlines", untitled.epgModel.value!!.single().title)
        assertNull(vm.channels[1].epgModel.value)
        val cache = vm.cacheEPG.readText()
        // The cache names appear lower-cased, "cctv1" and "news", which is how "Cctv1" and the
        // title "NEWS" met the guide's display names; the unmatched "Other" leaves no entry.
        assertTrue(cache, cache.contains("\"cctv1\"") && cache.contains("\"news\"") && !cache.contains("other"))

        // Loaded again with the guide server gone, the channels get their programmes from the cache.
        vm.loadSource(m3u, null, "test://e", "e")
        waitFor { vm.channels[0].epgModel.value != null }
        assertEquals(3, vm.channels[0].epgModel.value!!.size)
        assertNull(vm.channels[1].epgModel.value)

        // The Guide key lists the current channel's programmes with the live one marked.
        a.hideFragment(a.menuFragment)
        vm.selectChannel(vm.channels[0])
        idle()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE))
        idle()
        val list = a.programFragment.binding!!.list
        // Three rows: every programme of c1, including the one already finished.
        assertEquals(3, list.adapter!!.itemCount)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun color(i: Int) = row(i).findViewById<TextView>(R.id.description).currentTextColor
        assertEquals("Live", row(1).findViewById<TextView>(R.id.description).text)
        assertEquals(Utils.formatTime((now - 1800).toInt()) + "-" + Utils.formatTime((now + 1800).toInt()),
            row(1).findViewById<TextView>(R.id.title).text)
        assertTrue(row(1).hasFocus())
        // Colours tell rows apart: the finished programme uses description_blur, the live one
        // turns white once focus moves off it, and the focused row uses focus.
        assertEquals(a.getColor(R.color.description_blur), color(0))
        row(2).requestFocus()
        assertEquals(a.getColor(R.color.white), color(1))
        assertEquals(a.getColor(R.color.focus), color(2))
        // Down on the last programme wraps to the first; back closes the list.
        row(2).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idle()
        assertTrue(row(0).hasFocus())
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(a.programFragment.isHidden)
        c.pause().stop().destroy()
    }
}

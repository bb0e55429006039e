/*
 * Turns an XMLTV stream into a map from channel display name to that channel's programmes, sorted
 * by start time. One pull-parser pass gathers two tables: display names per channel id, and
 * programmes per channel id. Each programme is recorded only when its title tag arrives. After the
 * pass, every display name of a channel gets the same sorted list. A channel id with no display
 * names stays under its id as the key.
 */
package app.parser

import android.util.Xml
import com.solvono.yourtv.data.EPG
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TreeMap

/** Reads an XMLTV guide into programmes keyed by each display name of their channel. */
class XmltvParser {
    /**
     * With the zone part present, "20250403120000 +0800" parses to the instant 04:00 UTC of that
     * day.
     */
    private val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

    fun parse(input: InputStream): TreeMap<String, List<EPG>> {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val names = HashMap<String, MutableList<String>>()
        val programmes = HashMap<String, MutableList<EPG>>()
        var channelId: String? = null
        // The open programme as (channel id, start, stop). The first title inside it completes the
        // record, and setting it to null afterwards drops any further titles of that programme.
        var programme: Triple<String, Int, Int>? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> channelId = parser.getAttributeValue(null, "id")
                    "display-name" -> channelId?.let { id ->
                        names.getOrPut(id) { ArrayList() }.add(parser.nextText().trim())
                    }
                    "programme" -> programme = Triple(
                        parser.getAttributeValue(null, "channel") ?: "",
                        time(parser.getAttributeValue(null, "start")),
                        time(parser.getAttributeValue(null, "stop")),
                    )
                    "title" -> programme?.let { p ->
                        programmes.getOrPut(p.first) { ArrayList() }.add(EPG(parser.nextText().trim(), p.second, p.third))
                        programme = null
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "channel") {
                // Only display-names inside a channel element are counted as its names.
                channelId = null
            }
            event = parser.next()
        }
        val result = TreeMap<String, List<EPG>>()
        for ((id, list) in programmes) {
            // If two channels share a display name, the one iterated later overwrites the other in
            // the result.
            val sorted = list.sortedBy { it.beginTime }
            (names[id] ?: listOf(id)).forEach { result[it] = sorted }
        }
        return result
    }

    /** XMLTV time ("20250403120000 +0800") in Unix seconds; 0 when it cannot be read. */
    private fun time(s: String?): Int = try {
        // A missing attribute throws here and so yields 0. A bare 14-digit time such as
        // "20250403120000" is read as UTC.
        val t = s!!.trim()
        ((if (t.length > 14) format.parse(t) else format.parse("$t +0000"))!!.time / 1000).toInt()
    } catch (e: Exception) {
        0
    }
}

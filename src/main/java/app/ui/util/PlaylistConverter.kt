package app.ui.util

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Turns the playlist formats the app accepts into #EXTM3U text. */
object PlaylistConverter {
    /**
     * M3U text is returned as it is. A JSON list (an array of channels, or an object of group
     * name -> array of channels; a channel has name, url or urls, and may have group and logo) and
     * a TXT list ("group,#genre#" lines start a group, "name,url" lines add a channel, several URLs
     * joined by '#') are converted. Anything else gives "".
     */
    fun toM3u(context: Context, text: String): String {
        val body = text.trim().removePrefix("\uFEFF")
        if (body.startsWith("#EXTM3U") || body.startsWith("#EXTINF")) return body
        val sb = StringBuilder("#EXTM3U\n")
        if (body.startsWith("[") || body.startsWith("{")) {
            val root = try { JsonParser.parseString(body) } catch (e: Exception) { return "" }
            if (root.isJsonArray) root.asJsonArray.forEach { appendJson(sb, it, "") }
            else root.asJsonObject.entrySet().forEach { (group, list) ->
                if (list.isJsonArray) list.asJsonArray.forEach { appendJson(sb, it, group) }
            }
        } else {
            var group = ""
            for (line in body.lines()) {
                val parts = line.trim().split(",", limit = 2)
                if (parts.size < 2) continue
                val name = parts[0].trim()
                val value = parts[1].trim()
                if (value == "#genre#") { group = name; continue }
                append(sb, name, "", group, value.split("#").filter { it.contains("://") })
            }
        }
        return if (sb.contains("#EXTINF")) sb.toString() else ""
    }

    private fun appendJson(sb: StringBuilder, e: JsonElement, group: String) {
        if (!e.isJsonObject) return
        val o: JsonObject = e.asJsonObject
        fun str(key: String) = o.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        val urls = o.get("urls")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            ?: str("url").split("#")
        append(sb, str("name"), str("logo"), str("group").ifEmpty { group }, urls.filter { it.isNotBlank() })
    }

    private fun append(sb: StringBuilder, name: String, logo: String, group: String, urls: List<String>) {
        if (name.isEmpty() || urls.isEmpty()) return
        sb.append("#EXTINF:-1 tvg-name=\"").append(name).append("\" tvg-logo=\"").append(logo)
            .append("\" group-title=\"").append(group).append("\",").append(name).append('\n')
        urls.forEach { sb.append(it.trim()).append('\n') }
    }
}

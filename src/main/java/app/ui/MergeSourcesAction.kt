/*
 * Fetches each source URL in turn, turns its text into M3U lines and joins them under one shared
 * header, recording which sources contributed. Any failure or blank result at any step skips only
 * that source, so one bad source never stops the rest. The caller gets the combined text with the
 * URLs used, or null and an empty list when no source gave usable content.
 */
package app.ui

import app.ui.util.PlaylistConverter
import kotlinx.coroutines.coroutineScope

/**
 * 合并多个来源的播放列表。
 * 逐个下载来源 → hex 内容先解码 → 转换为 M3U 文本 → 拼接。
 */
internal class MergeSourcesAction(
    private val viewModel: PlaylistViewModel,
    private val sources: ArrayList<String>,
) {

    /**
     * The returned list keeps the order of sources and holds only the URLs whose body was
     * appended.
     */
    suspend fun merge(): Pair<String?, List<String>> {
        if (sources.isEmpty()) return Pair(null, emptyList())

        val sb = StringBuilder("#EXTM3U x-tvg-url=\"\"\n")
        sb.append("# --- 合并自 ${sources.size} 个直播源 ---\n\n")
        val merged = ArrayList<String>()
        var count = 0

        sources.forEachIndexed { i, url ->
            try {
                // A null fetch result is handled like blank text and skipped.
                val rawText = coroutineScope { PlaylistFetchTask(viewModel.context, url, "", "user").fetch(this) }.getOrNull()
                if (rawText.isNullOrBlank()) return@forEachIndexed

                // 若内容为 hex 编码，则先解码
                val text = if (rawText.trim().matches(Regex("^[0-9a-fA-F\\s]+$"))) {
                    try {
                        // The hex check allows whitespace, around and between lines; it is stripped
                        // before decoding. A null decode result keeps the raw text.
                        val hex = rawText.replace(Regex("[^0-9a-fA-F]"), "")
                        HexDecoder.decode(hex) ?: rawText
                    } catch (e: Exception) {
                        rawText
                    }
                } else {
                    rawText
                }

                // 转换为 M3U 文本
                val m3uContent = PlaylistConverter.toM3u(viewModel.context, text)
                if (m3uContent.isBlank()) return@forEachIndexed

                val lines = m3uContent.lines()
                // 去掉开头的 #EXTM3U 头行
                val bodyLines = if (lines.any { it.trim().startsWith("#EXTM3U") }) {
                    // Only leading #EXTM3U lines are removed; one that appears after other lines
                    // stays in the body.
                    lines.dropWhile { it.trim().startsWith("#EXTM3U") }
                } else {
                    lines
                }

                val body = bodyLines.joinToString("\n").trim()
                if (body.isBlank()) return@forEachIndexed

                // The label uses the position in sources, not in merged, so skipped sources leave
                // gaps: with three sources and the second empty, the labels are 1 and 3.
                sb.append("# 来源 ${i + 1}: $url\n")
                sb.append(body)
                sb.append("\n\n")
                merged.add(url)
                count++
            } catch (e: Exception) {
                return@forEachIndexed
            }
        }

        // count equals merged.size, so zero means every source was skipped and the header alone is
        // not returned.
        if (count == 0) return Pair(null, emptyList())
        return Pair(sb.toString(), merged)
    }
}

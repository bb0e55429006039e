/*
 * Looks up a payment notice for one device in a comma-separated text list fetched from a
 * repository and wraps the chosen line as a one-key JSON object. An exact androidId match wins and
 * has its reply cleaned; otherwise an "all" line is returned only after its time window ends. A
 * failed or empty fetch and every unmatched case yield an empty payInfo.
 */
package app.ui

import app.data.GsonProvider
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

internal suspend fun payInfoLoader(
    owner: PlaylistViewModel,
    androidId: String,
): String {
    // Fetch the payment list, resolve the entry for this device's Android ID
    // (or a global "all" entry once its time window has passed and its reply
    // carries a sponsor QR code), and return it under the "payInfo" GSON key.
    val payFile = AppSettings.sp.getString("yourtv_pay_txt", "yourtvpay.txt") ?: "yourtvpay.txt"
    val result = AuthRepository.fetchFromGitHub(
        owner.context,
        "example-owner/example-repo",
        payFile,
        "main",
    ).getOrNull() ?: ""
    if (result.isEmpty()) {
        return GsonProvider.gson.toJson(mapOf("payInfo" to ""))
    }
    val lines = result.lines().filter { line -> line.isNotBlank() }
    // Matching is exact and case-sensitive on the trimmed value; a line without an androidId field
    // compares as an empty string.
    val userLine = lines.find { line ->
        (
            line.split(",").map { part -> part.trim() }
                .find { part -> part.startsWith("androidId:") }
                ?.substringAfter("androidId:")?.trim() ?: ""
        ) == androidId
    } ?: ""
    if (userLine.isNotEmpty()) {
        // Splitting on commas means only the reply text before its first comma is cleaned; later
        // pieces are rejoined unchanged with ", ".
        val parts = userLine.split(",").map { it.trim() }.toMutableList()
        val replyIndex = parts.indexOfFirst { it.startsWith("reply:") }
        var processedLine = userLine
        if (replyIndex >= 0) {
            var replyContent = parts[replyIndex].substringAfter("reply:").trim()
            // Example: "reply: Thanks   for  support $extra" becomes "reply:Thanks for support".
            if (replyContent.indexOf('$') != -1) {
                replyContent = replyContent.substring(0, replyContent.indexOf('$')).trim()
            }
            replyContent = replyContent.replace("\\s+".toRegex(), " ").trim()
            parts[replyIndex] = "reply:$replyContent"
            // Without a reply field the line is returned exactly as stored, original spacing
            // included.
            processedLine = parts.joinToString(", ")
        }
        return GsonProvider.gson.toJson(mapOf("payInfo" to processedLine))
    }
    // Reached only when no line matched the device; "all" is compared case-insensitively.
    val allLine = lines.find { line ->
        line.split(",")
            .map { it.trim() }
            .find { it.startsWith("androidId:") }
            ?.substringAfter("androidId:")
            ?.trim()
            ?.lowercase() == "all"
    } ?: ""
    if (allLine.isNotEmpty()) {
        val parts = allLine.split(",").map { it.trim() }
        val dateStr = parts.find { it.startsWith("date:") }?.substringAfter("date:")?.trim()
        // Unlike the device branch, this keeps everything after the first colon, including any '$'
        // part.
        val reply = parts.find { it.startsWith("reply:") }?.substringAfter(":")?.trim() ?: ""
        if (dateStr != null) {
            try {
                val baseTime = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT
                ).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(dateStr) ?: throw Exception("Invalid date")
                val timeMatcher = Pattern.compile(
                    "time:\\s*(\\d+)\\s*(minute|minutes)",
                    Pattern.CASE_INSENSITIVE,
                ).matcher(reply)
                // Example: "time: 30 minutes" gives 30, so a date of 12:00:00.000Z is valid until
                // 12:30 UTC; with no match the limit is 10080 minutes, seven days.
                val timeLimit = if (timeMatcher.find()) timeMatcher.group(1).toLong() else 10080L
                val validUntil = baseTime.time + timeLimit * 60 * 1000
                val currentTime = System.currentTimeMillis()
                // Before the window ends, or without one of the three sponsor phrases, the result
                // stays empty.
                if (currentTime >= validUntil && (reply.contains("赞助二维码") || reply.contains("贊助二維碼") || reply.contains("Sponsor QR code"))) {
                    return GsonProvider.gson.toJson(mapOf("payInfo" to "reply:$reply"))
                }
            } catch (e: Exception) {
                // A date not in the millisecond UTC pattern lands here and falls through to the
                // empty result.
                e.toString()
            }
        }
    }
    return GsonProvider.gson.toJson(mapOf("payInfo" to ""))
}

package com.solvono.yourtv

import app.ui.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    /** The maker's service base URLs, from the "server_url" setting (comma-separated). */
    @JvmStatic
    val hosts: List<String>
        get() = AppSettings.serverUrl().split(",").map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    /**
     * Download mirrors of a GitHub URL: each prefix of the "proxy" setting that the web page
     * stores (comma-separated) put in front of the URL. Other URLs have none.
     */
    @JvmStatic
    fun getMirrorUrls(url: String): List<String> {
        if (!url.contains("github.com") && !url.contains("raw.githubusercontent.com")) return emptyList()
        val prefixes = AppSettings.sp.getString("proxy", "") ?: ""
        return prefixes.split(",").map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.map { "$it/$url" }
    }

    /**
     * The URLs in a field that may hold several, separated by "#", "|" or ",": each one's
     * mirrors first, then the URL itself.
     */
    @JvmStatic
    fun getUrls(field: String): List<String> =
        field.split('#', '|', ',').map { it.trim() }.filter { it.isNotEmpty() }
            .flatMap { getMirrorUrls(it) + it }

    /** HH:mm of an EPG time in Unix seconds. */
    @JvmStatic
    fun formatTime(epgTime: Int): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epgTime * 1000L))
}

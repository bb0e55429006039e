package app.data

/**
 * Carries request settings, and only uri is mutable and has a default.
 */
data class ReqSettings(
    var uri: String?="",
    val proxy: String?,
    val epg: String?,
    val channel: Int?
)

package app.data

/**
 * Carries text to import, with an optional filename and user agent.
 */
data class ReqTextImport(
    val content: String,
    val userAgent: String?="AptvPlayer/1.3.9",
    val filename: String?
)

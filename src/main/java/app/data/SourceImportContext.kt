/*
 * Immutable bundle of one source import's inputs, with defaults for user agent, source type and
 * system origin.
 */
package app.data

/**
 * Callers must pass isProtected and needDownload, since they have no defaults.
 */
data class SourceImportContext(
    val rawInput: String,
    val inputType: SourceInputType,
    val displayName: String,
    val password: String?,
    val userAgent: String = "AptvPlayer/1.3.9",
    val isProtected: Boolean,
    val sourceType: String = "user",
    val systemIndex: Int? = null,
    val suggestedFilename: String,
    val virtualUrl: String,
    val needDownload: Boolean,
    val rawContent: String? = null,
    val fromSystem: Boolean = false
)

package app.data

/**
 * Every field is nullable, so each value may be absent.
 */
data class ReleaseResponse(
    val version_code: Int?,
    val version_name: String?,
    val apk_name: String?,
    val apk_url: String?,
    val description: String?
)

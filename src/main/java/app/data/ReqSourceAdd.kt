package app.data

/**
 * Describes a source to add, and fromSystem and systemIndex default to false and null.
 */
data class ReqSourceAdd(
    val id: String,
    val uri: String,
    val userAgent: String?="AptvPlayer/1.3.9",
    val fromSystem: Boolean=false,
    val systemIndex: Int?=null
)

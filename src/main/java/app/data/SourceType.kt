/*
 * Lists the two source kinds, which kotlinx.serialization encodes by constant name.
 */
package app.data

import kotlinx.serialization.Serializable

@Serializable
enum class SourceType {
    IPTV, WEBVIEW
}

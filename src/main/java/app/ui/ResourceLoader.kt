/*
 * Performs one of two tasks chosen by mode, casting the untyped target accordingly. Mode 0 reads a
 * JSON asset from the view model's context into a map from names to string lists, and other modes
 * refresh a web fragment.
 */
package app.ui

import app.data.GsonProvider
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset

internal class ResourceLoader(private val mode: Int, private val target: Any) {
    operator fun invoke(): Any {
        when (this.mode) {
            0 -> {
                val viewModel = this.target as PlaylistViewModel
                return try {
                    val map = viewModel.context.assets.open("webview_loading_blacklist.json").use { input ->
                        BufferedReader(InputStreamReader(input, Charset.forName("UTF-8")), 8192).use { bufferedReader ->
                            val type = StringListMapType().type
                            // The token type keeps the generic Map<String, List<String>> signature
                            // that Gson needs to build the nested lists.
                            GsonProvider.gson.fromJson<Map<String, List<String>>>(bufferedReader, type)
                        }
                    }
                    // If the asset holds the JSON literal null, Gson returns null and this throws.
                    // That exception is caught below like a missing file or a parse error.
                    map!!
                } catch (e: Exception) {
                    // Any failure yields an empty map, so callers never receive null.
                    emptyMap<String, List<String>>()
                }
            }
            else -> {
                (this.target as WebFragment).refresh()
                // Returns Unit so both branches satisfy the Any return type.
                return Unit
            }
        }
    }
}

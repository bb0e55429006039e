package app.ui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.HashMap

/**
 * Mode picks the work done on target, and each branch casts target to its own type.
 */
internal class ResourceLoader(private val mode: Int, private val target: Any) {
    operator fun invoke(): Any {
        when (this.mode) {
            0 -> {
                val channelRepository = this.target as ChannelDao
                return try {
                    // Any failure reading or parsing the asset yields an empty map. This includes
                    // a null parse result, which fails the !! check.
                    val map = channelRepository.context.assets.open("webview_loading_blacklist.json").use { open ->
                        BufferedReader(InputStreamReader(open, Charset.forName("UTF-8")), 8192).use { bufferedReader ->
                            val type = StringListMapType().type
                            GsonProvider.gson().fromJson<Map<String, List<String>>>(bufferedReader, type)
                        }
                    }
                    map!!
                } catch (e: Exception) {
                    e.message
                    emptyMap<String, List<String>>()
                }
            }
            1 -> {
                (this.target as WebFragment).refresh()
                return Unit
            }
            2 -> {
                val serializer = this.target as d3.b_2
                return e3.e_2.c(serializer, serializer.f)
            }

            3 -> {
                val serializer = this.target as e3.d_2
                val values = serializer.a
                val descriptor = e3.c_2(values.size)
                for (value in values) {
                    val index = descriptor.b_3 + 1
                    descriptor.b_3 = index
                    val names = descriptor.c
                    names[index] = value.name
                    descriptor.e[index] = false
                    descriptor.d[index] = null
                    // Once the last name is added, build the name-to-index lookup.
                    if (index == descriptor.a - 1) {
                        val indices = HashMap<String, Int>()
                        for (i in names.indices) {
                            // If a name repeats, put overwrites it, so the later index wins.
                            indices.put(names[i], i)
                        }
                        descriptor.f = indices
                    }
                }
                return descriptor
            }
            else -> {
                return kotlin.jvm.internal.v_2.d(this.target as Array<*>)
            }
        }
    }
}

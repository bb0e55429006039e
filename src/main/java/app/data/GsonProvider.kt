package app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvono.yourtv.data.EPG
import java.lang.reflect.Type

/** The app's one Gson instance and the collection types it reads and writes. */
object GsonProvider {
    val gson: Gson = Gson()

    /** The playlist sources list (ReqSourceAdd records). */
    val sourceListType: Type = object : TypeToken<List<ReqSourceAdd>>() {}.type

    /** The EPG cache: programmes by lower-cased channel name. */
    val mapType: Type = object : TypeToken<Map<String, List<EPG>>>() {}.type
}

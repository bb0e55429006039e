package app.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The one OkHttpClient the app shares, so connections and threads are pooled. */
object HttpClientHolder {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun client(): OkHttpClient = client
}

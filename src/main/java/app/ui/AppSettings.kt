package app.ui

import android.content.Context
import android.content.SharedPreferences
import app.data.GsonProvider
import app.data.ReqSourceAdd
import app.data.SourceEntity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvono.yourtv.YourTVApplication
import java.lang.reflect.Type

/**
 * The app's settings, kept in the "YourTVPrefs" SharedPreferences of the application.
 */
object AppSettings {
    @JvmStatic
    val sp: SharedPreferences
        get() = YourTVApplication.instance.getSharedPreferences("YourTVPrefs", Context.MODE_PRIVATE)

    val gson: Gson get() = GsonProvider.gson

    /** Type of the "stable_sources" list. */
    val sourceListType: Type = object : TypeToken<List<SourceEntity>>() {}.type

    /**
     * Whether the last permission refresh (SourceStore.refreshPermissions) found the user paid.
     * Only that refresh sets it; it starts false on every start.
     */
    @Volatile
    @JvmStatic
    var isPayValid: Boolean = false

    @JvmStatic
    fun isPremium(): Boolean = isPayValid

    @JvmStatic
    fun isAuthorized(): Boolean = isPayValid

    /** The channels saved in "stable_sources", most recently used first. */
    @JvmStatic
    fun stableSources(): List<SourceEntity> {
        val json = sp.getString("stable_sources", null) ?: return emptyList()
        return try {
            gson.fromJson<List<SourceEntity>>(json, sourceListType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @JvmStatic
    fun isStableSource(id: Int): Boolean = stableSources().any { it.id == id }

    /** The user's playlist sources, as the remote-settings page saves them. */
    @JvmStatic
    fun playlistSources(): List<ReqSourceAdd> {
        val json = sp.getString("sources", null) ?: return emptyList()
        return try {
            gson.fromJson<List<ReqSourceAdd>>(json, GsonProvider.sourceListType) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @JvmStatic
    fun saveSources(json: String) {
        sp.edit().putString("sources", json).apply()
    }

    /**
     * Base URL(s) of the maker's services: the "server_url" setting, else the "server_url"
     * system property, else the shipped default.
     */
    @JvmStatic
    fun serverUrl(): String =
        sp.getString("server_url", null) ?: System.getProperty("server_url") ?: "https://api.yourtv.example"

    /** The first "server_url" base when that setting is given, else [default] (a service's own base URL). */
    @JvmStatic
    fun serverUrlOr(default: String): String =
        (sp.getString("server_url", null) ?: System.getProperty("server_url"))
            ?.substringBefore(',')?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: default

    /** The configured playlist URL; empty when none is set. */
    @JvmStatic
    fun getSourceUrl(): String = sp.getString("source_url", "") ?: ""

    @JvmStatic
    fun channelReversal(): Boolean = sp.getBoolean("channel_reversal", false)

    @JvmStatic
    fun isSoftDecode(): Boolean = sp.getBoolean("soft_decode", false)

    @JvmStatic
    fun isCompact(): Boolean = sp.getBoolean("compact_menu", false)

    @JvmStatic
    fun autoSwitch(): Boolean = sp.getBoolean("auto_switch", true)

    @JvmStatic
    fun isPipEnabled(): Boolean = sp.getBoolean("pip_enabled", true)

    @JvmStatic
    fun isAutoHideEnabled(): Boolean = sp.getBoolean("auto_hide", true)

    @JvmStatic
    fun playOnScreenOff(): Boolean = sp.getBoolean("play_on_screen_off", false)

    @JvmStatic
    fun wakeLockEnabled(): Boolean = sp.getBoolean("wake_lock", false)

    /** Whether a double tap toggles the player controls. */
    @JvmStatic
    fun isDoubleTapControlsEnabled(): Boolean = sp.getBoolean("double_tap_controls", true)

    /** Whether the built-in default source is used when no playlist is loaded. */
    @JvmStatic
    fun isDefaultEnabled(): Boolean = sp.getBoolean("config_auto_load", true)

    @JvmStatic
    fun setPowerPassword(password: String) {
        sp.edit().putString("power_password", password).apply()
    }

    // The settings screen's switches (SettingsFragment), each read here and saved by its setter.
    @JvmStatic fun setChannelReversal(v: Boolean) = sp.edit().putBoolean("channel_reversal", v).apply()
    @JvmStatic fun setCompact(v: Boolean) = sp.edit().putBoolean("compact_menu", v).apply()
    @JvmStatic fun setDefaultEnabled(v: Boolean) = sp.edit().putBoolean("config_auto_load", v).apply()
    @JvmStatic fun channelNum(): Boolean = sp.getBoolean("channel_num", true)
    @JvmStatic fun setChannelNum(v: Boolean) = sp.edit().putBoolean("channel_num", v).apply()
    @JvmStatic fun showTime(): Boolean = sp.getBoolean("show_time", true)
    @JvmStatic fun setShowTime(v: Boolean) = sp.edit().putBoolean("show_time", v).apply()
    @JvmStatic fun displaySeconds(): Boolean = sp.getBoolean("display_seconds", false)
    @JvmStatic fun setDisplaySeconds(v: Boolean) = sp.edit().putBoolean("display_seconds", v).apply()
    @JvmStatic fun bootStartup(): Boolean = sp.getBoolean("boot_startup", false)
    @JvmStatic fun setBootStartup(v: Boolean) = sp.edit().putBoolean("boot_startup", v).apply()
    @JvmStatic fun fullScreenMode(): Boolean = sp.getBoolean("full_screen_mode", false)
    @JvmStatic fun setFullScreenMode(v: Boolean) = sp.edit().putBoolean("full_screen_mode", v).apply()
    @JvmStatic fun enableWebviewType(): Boolean = sp.getBoolean("enable_webview_type", true)
    @JvmStatic fun setEnableWebviewType(v: Boolean) = sp.edit().putBoolean("enable_webview_type", v).apply()
    @JvmStatic fun webviewType(): Boolean = sp.getBoolean("webview_type", false)
    @JvmStatic fun setWebviewType(v: Boolean) = sp.edit().putBoolean("webview_type", v).apply()
    @JvmStatic fun powerPassword(): String = sp.getString("power_password", "") ?: ""
    @JvmStatic fun settingPassword(): String = sp.getString("require_setting_password", "") ?: ""

    @JvmStatic
    fun setInstallPending(pending: Boolean) {
        sp.edit().putBoolean("install_pending", pending).apply()
    }

    @JvmStatic
    fun setX5DownloadPending(pending: Boolean) {
        sp.edit().putBoolean("x5_download_pending", pending).apply()
    }

    /** Records when the source list was last downloaded. */
    @JvmStatic
    fun onSourceDownloaded() {
        sp.edit().putLong("source_downloaded_at", System.currentTimeMillis()).apply()
    }
}

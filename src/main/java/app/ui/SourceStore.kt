/*
 * Keeps logo image files in a directory, indexed by file name in a concurrent map, and recomputes
 * which numbered system sources the device may use. The first constructor scans the logo directory
 * into the map. The second carries the preferences and view model that refreshPermissions reads,
 * so that method works only on an instance built the second way. Logo lookups try a cached file
 * with a png, jpg or jpeg extension, then a bundled asset under logo/, then a URL or a fallback
 * bitmap, all drawn with Glide. refreshPermissions merges a reply or cached indices into a set,
 * persists it, and checks the active source against it.
 */
package app.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.util.Log
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.YourTVApplication
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caches channel logos and checks source permissions.
 */
class SourceStore {
    /**
     * Either the Application or the activity; used as the Glide context and for resources when
     * building placeholder drawables.
     */
    private val application: ContextWrapper
    internal lateinit var assets: AssetManager
    /**
     * Set only by the second constructor; passed to the cache cleanup in refreshPermissions.
     */
    private lateinit var dao: PlaylistViewModel
    /**
     * Holds per-source keys read here: url_<id>, source_type_<id>, is_system_source_<id>,
     * system_index_<id> and active_source.
     */
    internal lateinit var prefs: SharedPreferences
    /**
     * Holds authorization state: server_expire_time, server_authorized_indices, last_use_date,
     * previous_authorized_indices and the per-index id_expire_time_<idx> entries.
     */
    private lateinit var settingsPrefs: SharedPreferences
    internal val logoDir: File
    /**
     * Keyed by the bare file name with extension, such as "tv.png"; lookups build "<name>.<ext>"
     * for each entry of extensions.
     */
    internal val cache: MutableMap<String, File> = ConcurrentHashMap()

    /**
     * Order matters: every lookup takes the first match, so a png wins over a jpg of the same
     * name.
     */
    private val extensions = listOf("png", "jpg", "jpeg")

    /** The view model and the directory of the cache_<id> files (permission half: the app directory). */
    internal val viewModel: PlaylistViewModel get() = dao
    internal val cacheDir: File get() = logoDir

    constructor(application: YourTVApplication) {
        this.application = application
        this.logoDir = File(application.cacheDir, "logo")
        this.assets = application.assets
        if (!logoDir.exists()) logoDir.mkdir()
        // listFiles returns null when the directory cannot be read, and the map then starts empty.
        logoDir.listFiles()?.forEach { file -> cache[file.name] = file }
    }

    /**
     * The cache map stays empty and assets is not set by this constructor.
     */
    constructor(application: MainActivity, prefs: SharedPreferences, settingsPrefs: SharedPreferences, appDirectory: File, dao: PlaylistViewModel) {
        this.application = application
        this.prefs = prefs
        this.settingsPrefs = settingsPrefs
        this.logoDir = appDirectory
        this.dao = dao
    }

    /**
     * Looks for name.png, .jpg or .jpeg among the bundled logo assets and passes the first match
     * to SyncTaskLambda on the IO dispatcher, returning its Boolean result. A missing asset
     * folder, no matching extension or any thrown exception, including an unset assets field,
     * gives false.
     */
    suspend fun copyLogoFromAssets(name: String): Boolean {
        val extPatterns = extensions.map { ext -> name + "." + ext }
        return try {
            val files = assets.list("logo") ?: return false
            val fileName = extPatterns.find { it in files } ?: return false
            val assetPath = "logo/$fileName"
            withContext(Dispatchers.IO) { SyncTaskLambda(1, assetPath, name, this@SourceStore, fileName).invoke(this) as Boolean }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 刷新授权权限并更新缓存
     *
     * 服务器响应无效时使用未过期的缓存索引；索引变化时清理过期记录，并确认当前源是否仍被授权。
     */
    suspend fun refreshPermissions(authHelper: Context, authCheck: AuthCheckResult?): PayValidationResult {
        // step0. Initialization
        val currentAndroidId = Settings.Secure.getString(authHelper.contentResolver, Settings.Secure.ANDROID_ID)?.trim() ?: ""
        // Taken once, so every expiry comparison below uses the same instant.
        val currentTime = System.currentTimeMillis()

        // Starts empty and is filled from the cache when the reply is blank, from the reply's
        // indices, or with default index 1; it is the set persisted and returned at the end.
        val validIndices = mutableSetOf<Int>()
        val timeMillis = settingsPrefs.getLong("server_expire_time", 0L)
        // step1. Check cache
        val cachedIndicesStr = settingsPrefs.getString("server_authorized_indices", "") ?: ""
        // A stored "2,3" becomes {2, 3}; an empty string splits to a single blank piece, which
        // toIntOrNull drops, giving an empty set.
        val cachedIndices = cachedIndicesStr.split(",").mapNotNull { it.toIntOrNull() }.toMutableSet()
        Date(timeMillis).toString()
        cachedIndices.toString()
        // step2. Get authorization
        val serverResponse = authCheck.run {
            // build the response from the check result
            if (this != null && this.status != AuthStatus.NETWORK_ERROR) {
                // A usable check result needs a non-blank expireDate. It is then rendered in the
                // same comma-separated androidId/date/reply text that is parsed below, with the
                // current device id so the id comparison passes.
                val date = this.expireDate ?: ""
                val reply = this.reply ?: ""
                if (!date.isBlank()) {
                    "androidId:$currentAndroidId,date:$date,reply:$reply"
                } else null
            } else {
                // With no check result, or a network error, the response comes from the pay-info
                // server (SourceTasks case 3) instead of the check result.
                val response = withContext(Dispatchers.IO) { SourceTasks(3, currentAndroidId).invoke(this) as String? }
                response
            }
        }

        // Defaults to false when there is no check result.
        val firstUseEnabled = authCheck?.firstUseEnabled ?: false
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val lastUseDate = authCheck?.run { this.lastUseDate ?: "" } ?: ""
        // The check result's lastUseDate wins when non-empty; otherwise last_use_date from
        // settings is used. A last use on an earlier day, or none stored, makes todayFirstUse
        // true.
        val todayFirstUse = (if (lastUseDate.isNotEmpty()) {
            lastUseDate != todayStr
        } else {
            val lastLocalUse = settingsPrefs.getString("last_use_date", "")
            lastLocalUse != todayStr
        })
        // Recording today means a later call on the same day that falls back to the local date
        // sees false.
        if (todayFirstUse) {
            settingsPrefs.edit().putString("last_use_date", todayStr).apply()
        }

        // Later branches treat dayFirstUse like a valid expiry, so it grants the reply's indices
        // for the day even when the date is missing or past.
        val dayFirstUse = firstUseEnabled && todayFirstUse


        var result = false
        // step3. Parse the response
        val resp = if (serverResponse.isNullOrBlank()) {
            // Use Cache
            if (timeMillis > currentTime && cachedIndices.isNotEmpty()) {
                // Cached indices count only while server_expire_time lies in the future.
                // validIndices is still empty here, so additional is the whole cached set.
                val additional = cachedIndices - validIndices
                validIndices.addAll(additional)
                Log.d(
                    "SourcePermissionManager",
                    "[Server Fail Use Cache] 缓存有效，补充 indices: $additional (total: $validIndices)"
                )
                result = true
            } else {
                Log.d("SourcePermissionManager", "[Server Fail Use Cache] 缓存无效/过期，不补充 indices")
            }
            // A null resp makes the parsing block below skip.
            null
        } else serverResponse
        
        if (!resp.isNullOrBlank()) {
            // For example "androidId:X,date:D,reply:$2#3" becomes three trimmed entries, each
            // found by its prefix.
            val responseMap = resp.split(",").map { it.trim() }
            val respId = responseMap.find { it.startsWith("androidId:") }
                ?.removePrefix("androidId:")?.trim()
            // A reply for another device id is ignored, leaving validIndices as the cache step
            // left it.
            if (respId == currentAndroidId) {
                val time = responseMap.find { it.startsWith("date:") }
                    ?.removePrefix("date:")?.trim()
                // The date is read as UTC with milliseconds; result becomes true only when that
                // instant is after currentTime. A missing or unparsable date gives 0.
                val dateLong = if (time != null) {
                    try {
                        // use full format for parsing
                        val parsed = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(time)
                        if (parsed != null) {
                            val ms = parsed.time
                            result = currentTime < ms
                            Date(ms).toString()
                            ms
                        } else 0L
                    } catch (e: Exception) {
                        e.message
                        0L
                    }
                } else 0L
                // Without a valid expiry and without a first-use grant, no stored key is changed.
                if (dateLong <= 0L && !dayFirstUse) {
                    Log.d("SourcePermissionManager", "[Server No Valid Expire] 无有效 date:，不更新任何 SP 缓存")
                } else {
                    // Under a first-use grant with no valid date, server_expire_time is stored as
                    // 0.
                    val editor = settingsPrefs.edit().also {
                        it.putLong("server_expire_time", dateLong)
                        Date(dateLong).toString()
                    }
                    // get server indices
                    val reply = responseMap.find { it.startsWith("reply:", true) }
                    // Drops the text before the first colon and rejoins the rest, so colons inside
                    // the reply value are kept.
                    val indicesPart = (reply?.split(":") ?: emptyList()).drop(1).joinToString(":").trim()
                    // Each run of digits right after $ or # becomes an index: "$2 #5x" yields {2,
                    // 5}.
                    val indices = Regex("[\\$#](\\d+)").findAll(indicesPart).mapNotNull { match ->
                        match.groupValues[1].toIntOrNull()
                    }.toSet()
                    // An empty index set removes the stored list instead of storing an empty
                    // string.
                    if (indices.isNotEmpty()) {
                        editor.putString("server_authorized_indices", indices.joinToString(","))
                    } else {
                        editor.remove("server_authorized_indices")
                    }
                    editor.apply()
                    // validIndices is empty on this path, so added equals indices, and each gets
                    // an id_expire_time_<idx> entry holding dateLong.
                    if ((result || dayFirstUse) && indices.isNotEmpty()) {
                        // Record the expiry for newly added indices
                        val added = indices - validIndices
                        validIndices.addAll(added)
                        val indicesEditor = settingsPrefs.edit().also {
                            added.forEach { idx ->
                                it.putLong("id_expire_time_$idx", dateLong)
                                Date(dateLong).toString()
                            }
                        }
                        indicesEditor.apply()
                    } else if ((!result && !dayFirstUse)) {
                        // Reached with a past expiry and no first-use grant; the same editor
                        // removes both keys written above and applies again.
                        editor.remove("server_expire_time")
                        editor.remove("server_authorized_indices")
                        editor.apply()
                        validIndices.size
                        validIndices.contains(1)
                        validIndices.retainAll { it == 1 }
                    }
                }
            } else {
                // AndroidId mismatch
                Log.w("SourcePermissionManager", "[Server Mismatch] androidId '$respId' != '$currentAndroidId'")
            }
        }

        // Reconciles the index set with the stored sources, persists it, and replaces
        // active_source if it lost authorization.
        run {
            // Any index above 1 is a grant beyond default index 1.
            val hasHigherIndex = validIndices.any { it > 1 }
            // Stored sources are the url_<id> keys; substring(4) strips "url_" to get the id.
            val urlEntries = prefs.all.filter { it.key.startsWith("url_") }
            // A source with no source_type_<id> entry counts as a user source.
            val hasUserSource = urlEntries.keys.any { key ->
                val id = key.substring(4)
                (prefs.getString("source_type_$id", "user") ?: "user") == "user"
            }
            // With neither a user source nor an index above 1, index 1 is added, marked permanent
            // with the longest expiry, and any stable_sources list is cleared.
            if (!hasUserSource && !hasHigherIndex) {
                // No other source: fall back to default source 1
                validIndices.add(1)
                val defaultEditor = settingsPrefs.edit()
                defaultEditor.putLong("all_expire_time", Long.MAX_VALUE)
                defaultEditor.putBoolean("permanent_default_source_1", true)
                defaultEditor.apply()
                val stableSources = AppSettings.stableSources()
                if (stableSources.isNotEmpty()) {
                    val stableEditor = AppSettings.sp.edit()
                    stableEditor.putString("stable_sources", null)
                    stableEditor.apply()
                    stableSources.size
                }
                AppSettings.isPayValid
                // In this branch isPayValid ends equal to result.
                if (AppSettings.isPayValid && !result) AppSettings.isPayValid = false
                if (!AppSettings.isPayValid && result) AppSettings.isPayValid = true
                AppSettings.isPayValid
                Log.w("SourcePermissionManager", "[源检查] 没有任何其他源，默认增加源1: $validIndices")
            } else {
                // With a user source or a higher index, index 1 is dropped from the set.
                validIndices.remove(1)
                validIndices.toString()
                AppSettings.isPayValid
                // Together with the next check, isPayValid ends as hasHigherIndex or result or
                // dayFirstUse: with a true flag, no higher index and a valid result, this line
                // sets false and the next sets true again.
                if (AppSettings.isPayValid && (!hasHigherIndex || !result && !dayFirstUse)) {
                    AppSettings.isPayValid = false
                }
                AppSettings.isPayValid
                if (!AppSettings.isPayValid && (hasHigherIndex || result || dayFirstUse)) {
                    AppSettings.isPayValid = true
                }
                AppSettings.isPayValid
                val defaultEditor = settingsPrefs.edit()
                defaultEditor.remove("permanent_default_source_1")
                defaultEditor.apply()
            }

            // Drop index 2 when index 3 is present
            if (validIndices.contains(3) && validIndices.contains(2)) {
                validIndices.remove(2)
            }
            // Holds the set saved at the end of the previous call.
            val previousIndicesStr = settingsPrefs.getString("previous_authorized_indices", "")
            val previousIndices: Set<Int> = if (!previousIndicesStr.isNullOrEmpty()) {
                previousIndicesStr.split(",").mapNotNull { it.toIntOrNull() }.toSet()
            } else {
                emptySet()
            }
            // An empty set counts as changed, so the cleanup runs on every call while no index is
            // authorized.
            val indicesChanged = validIndices != previousIndices || validIndices.isEmpty()
            // A stored system source whose index is no longer authorized
            val systemSourceUnauthorized = prefs.all.filter { it.key.startsWith("url_") }.keys.any { key ->
                val id = key.substring(4)
                // A system source whose system_index_<id> is 0 or unset is not counted here.
                val isSystem = prefs.getBoolean("is_system_source_$id", false)
                val systemIndex = prefs.getInt("system_index_$id", 0).takeIf { it > 0 }
                isSystem && systemIndex != null && !validIndices.contains(systemIndex)
            }
            val needsRefresh = indicesChanged || systemSourceUnauthorized
            // Dropped indices lose their expiry keys: previous {2, 3} and current {3} remove
            // id_expire_time_2 and trial_expire_time_2.
            if (needsRefresh) {
                app.util.ResultUtils.clearCacheFiles(authHelper, File(authHelper.filesDir, ""), dao, "isPayValid: ")
                val deletedIds = previousIndices - validIndices.toSet()
                if (deletedIds.isNotEmpty()) {
                    val expireEditor = settingsPrefs.edit()
                    deletedIds.forEach { idx ->
                        expireEditor.remove("id_expire_time_$idx")
                        expireEditor.remove("trial_expire_time_$idx")
                    }
                    expireEditor.apply()
                }
            }

            // step10. Confirm active source validity
            val activeSource = prefs.getString("active_source", null)
            // Checked only after a refresh. A non-system active source, or one whose index is
            // still in the set, is kept; a system source with no index entry reads 0.
            if (needsRefresh && activeSource != null) {
                val groups = prefs.getBoolean("is_system_source_$activeSource", false)
                if (!groups || validIndices.contains(prefs.getInt("system_index_$activeSource", 0))) {
                    Log.d("SourcePermissionManager", "[步骤10 确认] Active source $activeSource authorized, no reset")
                } else {
                    // A non-null id from startupCase5 becomes active_source and startupCase4 runs
                    // on the main dispatcher; otherwise active_source is removed and SourceTasks
                    // case 4 runs there.
                    val newSource = withContext(Dispatchers.IO) { startupCase5(this@SourceStore, validIndices) }
                    if (newSource != null) {
                        val sourceEditor = prefs.edit()
                        sourceEditor.putString("active_source", newSource)
                        sourceEditor.apply()
                        prefs.getInt("system_index_$activeSource", 0)
                        // These launches are not tied to this call, so refreshPermissions returns
                        // without waiting for them.
                        CoroutineScope(Dispatchers.Main).launch { startupCase4(this@SourceStore) }
                    } else {
                        val sourceEditor = prefs.edit()
                        sourceEditor.remove("active_source")
                        sourceEditor.apply()
                        CoroutineScope(Dispatchers.Main).launch { SourceTasks(4, this@SourceStore).invoke(this) }
                    }
                }
            }

            val editor = settingsPrefs.edit()
            // Saved last, so the next call compares against this call's final set.
            editor.putString("previous_authorized_indices", validIndices.joinToString(","))
            editor.apply()
        }
        // Returns the result flag, the first-use flag and the final index set.
        return PayValidationResult(result, dayFirstUse, validIndices)
    }

    /**
     * Picks the image source in order: a cached file, a bundled asset under logo/, then the URL
     * with the bitmap as placeholder, or the bitmap alone when url is empty. Nothing is copied
     * into the cache here.
     */
    fun loadLogoInto(
        key: String, imageView: AppCompatImageView, bitmap: Bitmap, url: String
    ) {
        val extPatterns = extensions.map { ext -> "$key.$ext" }
        val cachedFile = extPatterns.find { it in cache }?.let { cache[it] }
        if (cachedFile != null) {
            Glide.with(application).load(cachedFile).fitCenter().into(imageView)
        }else {
            val presetLogo = try {
                // A failing asset listing, including an unset assets field, is treated as no
                // preset logos.
                assets.list("logo") ?: arrayOf()
            } catch (_: Exception) { arrayOf<String>() }

            val presetFileName = extPatterns.find { it in presetLogo }
            if (presetFileName != null) {
                Glide.with(application).load("file:///android_asset/logo/$presetFileName")
                    .placeholder(BitmapDrawable(application.resources, bitmap))
                    .fitCenter().into(imageView)
            } else {
                if (url.isEmpty()) {
                    Glide.with(application).load(bitmap).fitCenter().into(imageView)
                } else {
                    Glide.with(application).load(url)
                        .placeholder(BitmapDrawable(application.resources, bitmap))
                        .fitCenter().into(imageView)
                }
            }
        }
    }

    /**
     * Gives name a logo by copying the bundled tv logo to logoDir/<name>.png. For name "news",
     * whichever of tv.png, tv.jpg or tv.jpeg is cached first is copied, and cache["news.png"] then
     * points at the copy.
     */
    suspend fun loadLogo(name: String): Boolean {
        val fileName = "$name.png"
        val dest = File(logoDir, fileName)
        // A logo already cached under "<name>.png" is not copied again.
        if (cache.containsKey(fileName)) return true

        // If this step leaves no tv.<ext> entry in cache, the lookup below returns false.
        val ok = copyLogoFromAssets("tv")
        if (!ok) return false

        val chosenFile = extensions.map { "tv.$it" }.find { it in cache } ?: return false
        val src = cache[chosenFile] ?: return false
        try {
            src.inputStream().use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            cache[fileName] = dest
            return true
        } catch (e: Exception) {
            // After a failed copy the tv entry and its file are discarded, so a later call goes
            // through copyLogoFromAssets again.
            cache.remove(chosenFile)
            File(logoDir, chosenFile).delete()
            return false
        }
    }

    /**
     * Does nothing when name already has a cached file. Otherwise it waits one second, then runs
     * FetchAllSourcesCoroutine with the png file name as target, and coroutineScope suspends until
     * that scope's children finish.
     */
    suspend fun waitForLogo(name: String, patterns: List<String>) {
        val exts = extensions.map { ext -> "$name.$ext" }
        if (exts.find { it in cache }?.let { cache[it] } == null) {
            // first cannot fail here, because png is one of extensions.
            val target = exts.first { it.endsWith(".png") }
            delay(1000)
            coroutineScope { FetchAllSourcesCoroutine(this@SourceStore, name, target, patterns).run(this) }
        }
    }

    /**
     * Normalizes the text, then tries each format in order and returns the first strict parse, or
     * null.
     */
    fun parseDate(s: String): Date? {
        val compactPattern = Pattern.compile("\\d{8}")
        // Exactly eight digits are split 4-2-2 and joined with dashes. Otherwise each
        // year-month-day run with one optional separator is rewritten with zero-padded month and
        // day, so a slash date with single-digit parts becomes dashed yyyy-MM-dd.
        val normalizedDate = when {
            compactPattern.matcher(s).matches() -> {
                "${s.substring(0, 4)}-${s.substring(4, 6)}-${s.substring(6, 8)}"
            }
            else -> {
                // Unanchored, so text around the match is kept. Month-first or day-first strings
                // have no four digits followed by more digits, so they pass through unchanged to
                // the later formats.
                val datePattern = Regex("(\\d{4})[-/\\.\\s]?(\\d{1,2})[-/\\.\\s]?(\\d{1,2})")
                if (datePattern.containsMatchIn(s)) {
                    datePattern.replace(s) {
                        val year = it.groupValues[1]
                        val month = it.groupValues[2].padStart(2, '0')
                        val day = it.groupValues[3].padStart(2, '0')
                        "$year-$month-$day"
                    }
                } else {
                    s
                }
            }
        }
        val dateFormats = listOf(
            "yyyy-MM-dd",      // 2025-04-03
            "yyyyMMdd",        // 20250403
            "MM-dd-yyyy",      // 04-03-2025
            "dd-MM-yyyy",      // 03-04-2025
            "MM/dd/yyyy",      // 04/03/2025
            "dd/MM/yyyy",      // 03/04/2025
            "yyyy/MM/dd",      // 2025/04/03
            "yyyy.MM.dd",      // 2025.04.03
            "MM-dd-yy",        // 04-03-25
            "dd-MM-yy"         // 03-04-25
        )
        // Created on each call and reused through applyPattern, so calls do not share one
        // SimpleDateFormat.
        val formatter = SimpleDateFormat("", Locale.getDefault())
        // Strict, so "04-03-2025" is no year 4 with day 2025 under yyyy-MM-dd and reaches MM-dd-yyyy.
        formatter.isLenient = false
        // Order settles ambiguous input: a value valid as both MM-dd-yyyy and dd-MM-yyyy is read
        // month-first.
        for (format in dateFormats) {
            formatter.applyPattern(format) // 动态切换格式
            try {
                // parse accepts a leading match, so text after the date is ignored.
                val parsedDate = formatter.parse(normalizedDate)
                if (parsedDate != null) {
                    return parsedDate
                }
            } catch (_: ParseException) {
            }
        }
        return null
    }
}

package app.ui

import android.content.Intent
import android.view.View
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.idle
import com.solvono.yourtv.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class DefaultSourceListTest {
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        stopAll(started)
        AppSettings.sp.edit().clear().commit()
    }

    @Test
    fun theMakersSourceListBecomesTheSystemSources() = StandIn().use { s ->
        fun put(rel: String, text: String) = File(s.dir, rel).apply { parentFile!!.mkdirs(); writeText(text) }
        setAndroidId(LONG_ID)
        AppSettings.sp.edit().putString("server_url", s.url).commit()
        put("one.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1:9/one.ts\n")
        put("two.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Films\",Two\nhttp://127.0.0.1:9/two.ts\n")
        put("github/example-user/example-repo/yourtvurls_new.txt", "${s.url}/one.m3u\n\n${s.url}/two.m3u\n")

        // No source of the user's and auto-load on (the default): at start the list's URLs become system sources
        // 1 and 2, and source 1, the default source, is the one shown.
        val activity = startMain(started)
        val vm = activity.viewModel
        val p = vm.prefs
        waitFor(ms = 30_000) { p.getString("active_source", null) == "system_1" && vm.channels.isNotEmpty() }
        assertEquals(listOf("${s.url}/one.m3u", "${s.url}/two.m3u"), listOf(p.getString("url_system_1", null), p.getString("url_system_2", null)))
        assertTrue(p.getBoolean("is_system_source_system_1", false) && p.getBoolean("is_system_source_system_2", false))
        assertEquals(listOf(1, 2), listOf(p.getInt("system_index_system_1", 0), p.getInt("system_index_system_2", 0)))
        assertEquals(listOf("One"), vm.channels.map { it.tv.name })
        // The menu's switcher shows both, the sources list marks source 1, and the channel that plays is source 1's.
        idle()
        assertEquals(setOf("system_1", "system_2"), activity.menuFragment.sources.keys)
        assertEquals(View.VISIBLE, activity.menuFragment.binding!!.sourceSwitcherContainer.visibility)
        assertEquals("system_1", vm.sources.list()[vm.sources.checked].id)
        assertEquals("One", vm.currentChannel.value!!.tv.name)
        // Source 2 expires in this first session: source 1 stays active and shown.
        activity.sendBroadcast(Intent("com.sample.yourtv.TEST_CODE_EXPIRED")
            .putStringArrayListExtra("deleted_cache_files", arrayListOf("system_2")).putExtra("active_source", "system_1"))
        idle()
        assertEquals(listOf("system_1"), activity.menuFragment.sources.keys.toList())
        assertEquals("system_1", p.getString("active_source", null))
        assertEquals(listOf("One"), vm.channels.map { it.tv.name })

        // The licence still decides: the stand-in refuses, the register dialog shows, and of the system sources
        // only the default source 1 stays allowed (and active).
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
        assertEquals(setOf(1), runBlocking { vm.sourcePermissionManager.refreshPermissions(activity, null) }.authorizedIndices)
        assertEquals("system_1", p.getString("active_source", null))

        // With auto-load off and no source, nothing is fetched.
        p.edit().clear().commit()
        AppSettings.setDefaultEnabled(false)
        runBlocking { vm.reload() }
        assertTrue(p.all.keys.none { it.startsWith("url_") })
        assertEquals(1, s.log.count { it.startsWith("GET /repos/example-user/example-repo/contents/yourtvurls_new.txt") })
    }
}

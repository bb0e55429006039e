/*
 * Starts MainActivity under Robolectric on a landscape TV screen configuration and checks the
 * first state a user meets: the application class, visible player and menu fragments, the player
 * view and a showing dialog. The main looper is drained after setup so posted work has run before
 * the asserts.
 */
package com.solvono.yourtv

import android.os.Looper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppStartTest {
    @Test
    fun appStartsWithPlayerAndMenu() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is YourTVApplication)
        assertTrue(activity.playerFragment.isVisible && activity.menuFragment.isVisible)
        assertNotNull(activity.findViewById(R.id.player_view))
        // The licence gate: an unregistered device meets the register dialog first.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        // Driving the activity through pause, stop and destroy ends its lifecycle before the test
        // returns.
        controller.pause().stop().destroy()
    }
}

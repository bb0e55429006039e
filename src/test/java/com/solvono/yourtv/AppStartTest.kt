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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppStartTest {
    @Test
    fun appStartsWithPlayerAndMenu() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.application is YourTVApplication)
        assertTrue(activity.playerFragment.isAdded)
        assertNotNull(activity.findViewById(R.id.player_view))
        controller.pause().stop().destroy() // stops the web server on port 34567 for the next test
    }
}

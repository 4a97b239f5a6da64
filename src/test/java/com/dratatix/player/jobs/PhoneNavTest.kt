/*
 * Follows the bottom navigation from home to Movies, from Movies to Series within the same section
 * screen, then to Live and back to Home. The section screen is driven by a controller kept in
 * section, so closeSection can tear it down. The Series switch goes through newIntent on the
 * running controller rather than a new activity. The controller's stored intent is then set to the
 * activity's current one before the test waits for the Series rails.
 */
package com.dratatix.player.jobs

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dratatix.player.R
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.ui.PhoneHomeActivity
import com.dratatix.player.ui.PhoneLiveActivity
import com.dratatix.player.ui.PhoneSectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ComponentController

/** Job 27 and issue 9 (b): the bottom navigation between the four phone screens. */
class PhoneNavTest : JobTestBase() {

    /**
     * Null until the test builds the screen; closeSection skips it then.
     */
    private var section: ActivityController<PhoneSectionActivity>? = null

    @After
    fun closeSection() {
        section?.let { runCatching { it.pause().stop().destroy() } }
    }

    @Test
    fun bottomNavSwitchesScreensAndMoviesToSeries() {
        xtreamSource(DeviceMode.PHONE)
        val home = launch(PhoneHomeActivity::class.java)
        home.findViewById<View>(R.id.navMovies).performClick()
        val toMovies = shadowOf(home).nextStartedActivity
        // The section kind travels as the extra_kind string.
        assertEquals("MOVIES", toMovies.getStringExtra("extra_kind"))
        val screen = Robolectric.buildActivity(PhoneSectionActivity::class.java, toMovies).setup().also { section = it }
        // Three rail titles means the Movies categories have loaded.
        settle { titles(screen.get()).size == 3 }

        // Series tapped on the Movies screen: CLEAR_TOP|SINGLE_TOP hands the intent to the running screen.
        screen.get().findViewById<View>(R.id.navSeries).performClick()
        val toSeries = shadowOf(screen.get()).nextStartedActivity
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Masking with the two flags ignores any other flags the intent carries.
        assertEquals(flags, toSeries.flags and flags)
        screen.newIntent(toSeries)
        // Its recreate() relaunches with the intent setIntent() left, as Android's relaunch keeps
        // Activity.mIntent; Robolectric's controller would relaunch with its first intent, so it gets that one.
        ComponentController::class.java.getDeclaredField("intent").apply { isAccessible = true }
            .set(screen, screen.get().intent)
        // Series rails, not Movies, after the intent swap, with one title each.
        settle { titles(screen.get()) == listOf("Drama (1)", "Animation (1)") }
        assertEquals("Harbor Town", screen.get().findViewById<TextView>(R.id.heroTitle).text.toString())

        screen.get().findViewById<View>(R.id.navLive).performClick()
        val live = follow(screen.get())
        // Comparing javaClass checks for exactly that activity, not a subclass.
        assertEquals(PhoneLiveActivity::class.java, live.javaClass)
        live.findViewById<View>(R.id.navHome).performClick()
        assertEquals(PhoneHomeActivity::class.java, follow(live).javaClass)
    }

    /**
     * Collects railTitle text from every container child that has one, in screen order. The rails
     * themselves have no title and drop out.
     */
    private fun titles(screen: PhoneSectionActivity): List<String> {
        val container = screen.findViewById<LinearLayout>(R.id.railsContainer)
        return (0 until container.childCount).mapNotNull {
            container.getChildAt(it).findViewById<TextView?>(R.id.railTitle)?.text?.toString()
        }
    }
}

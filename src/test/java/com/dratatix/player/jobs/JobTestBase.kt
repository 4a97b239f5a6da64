/*
 * Base class for the job tests. Before each test it starts PanelStub on a fresh loopback URL and
 * starts LicenseStub. After each test it tears down every activity it launched, the process-wide
 * live player and both servers. Helpers seed the stores that the first run would fill, and build
 * activities through Robolectric controllers that are kept for cleanup. Other helpers follow
 * started intents into real activities and pump the main looper while background IO finishes. The
 * row helpers bind list rows through their adapters, so a row can be clicked without depending on
 * layout.
 */
package com.dratatix.player.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dratatix.player.data.AppLanguage
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.LanguageStore
import com.dratatix.player.data.PlayerSource
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.stubs.LicenseStub
import com.dratatix.player.stubs.PanelStub
import com.dratatix.player.ui.LiveSession
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job tests: the panel and licence stand-ins of stubs/ on loopback, the app's own context and screens. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTestBase {
    /**
     * This is a getter, so it is read on every access and always returns the application of the
     * test that is running.
     */
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var panel: PanelStub
    protected lateinit var panelUrl: String
    private val license = LicenseStub()
    /**
     * Every activity built by launch is kept here, so comeBack can find its controller and
     * stopStandIns can destroy it.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startStandIns() {
        panel = PanelStub()
        // start returns the base URL the panel listens on. Sources must be built from it, because
        // each test gets a new panel.
        panelUrl = panel.start()
        license.start()
    }

    @After
    fun stopStandIns() {
        // Each controller's teardown is wrapped in runCatching, so one activity that fails to
        // pause or stop does not keep the others from being destroyed.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // The live player is process-wide: a channel left tuned would outlive this test's panel.
        LiveSession.stop()
        license.shutdown()
        // A live stream still being sent (the panel throttles it) may outlast shutdown's wait;
        // each test has a panel of its own, so that one is left to end by itself.
        runCatching { panel.shutdown() }
    }

    /** Language and mode chosen, as the first run leaves them. */
    protected fun firstRunDone(mode: DeviceMode = DeviceMode.TV) {
        LanguageStore.set(context, AppLanguage.EN)
        DeviceModeStore.set(context, mode)
    }

    /** An Xtream source of the panel stand-in, stored and active. */
    protected fun xtreamSource(mode: DeviceMode = DeviceMode.TV): PlayerSource.Xtream {
        firstRunDone(mode)
        // The mode is stored by firstRunDone before the source is added, so screens launched later
        // see both.
        return SourcesStore.addXtream(context, "Panel", panelUrl, PanelStub.USER, PanelStub.PASS)
    }

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(context, cls)): T {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned screen is ready for clicks.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Returns to [screen] from the one it started: stopped, then restarted and resumed, as Android would. */
    protected fun comeBack(screen: Activity) {
        // Throws NoSuchElementException if screen was not built through launch or follow, since
        // only those controllers are recorded.
        controllers.first { it.get() === screen }.pause().stop().restart().resume()
    }

    /** Starts the screen that [from] asked for, as Android would. */
    protected fun follow(from: Activity): Activity {
        // Reading the intent consumes it, so the next call sees the following start. Passing the
        // intent on keeps its extras for the new screen.
        val next = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    /** Runs the main looper until [done] holds, while the app's IO work runs on its own threads. */
    protected fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline is wall-clock time. With the default 10_000 the helper gives up about ten
        // seconds after the call, polling every 20 ms plus the time each idle takes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first lets results posted from IO threads reach the UI before done is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The timeout is tested after done, so a condition that becomes true on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) error("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Like [waitUntil], with the looper clock moving on, for screens that space their calls with delays. */
    protected fun settle(done: () -> Boolean) = waitUntil {
        // Each poll moves the looper clock 150 ms ahead, so delayed posts run; for example, 20
        // polls advance it 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        done()
    }

    /** Row [position] of [list], bound as its adapter binds it. */
    protected fun row(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A new holder is created on every call, so the returned view is not attached to the list.
        // Click listeners set during binding still work on it.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    /** The clickable row of the list [containerId] on [screen] whose text starts with [start]. */
    protected fun row(screen: Activity, containerId: Int, start: String): TextView {
        val container = screen.findViewById<LinearLayout>(containerId)
        // Only TextView children with click listeners are considered, so headings are skipped.
        // first throws if no row matches.
        return (0 until container.childCount).map { container.getChildAt(it) }
            .filterIsInstance<TextView>().first { it.hasOnClickListeners() && it.text.startsWith(start) }
    }
}

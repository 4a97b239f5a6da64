/*
 * Plays a video trailer in a landscape WebView and swaps to a fallback panel when the player never
 * reports ready. onCreate loads the primary trailer page, retries once on a second page if the
 * main frame fails, and arms a load timeout. The page reports back through the Bridge JavaScript
 * interface: onReady cancels the timeout, and onError shows the fallback. The playerReady and
 * fallbackShown flags are shared by all these paths, and showFallback takes effect only once. Taps
 * show a top bar that hides itself after a delay, and immersive mode is toggled along with it.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.dratatix.player.R
import com.dratatix.player.data.FsDiagnostics
import com.dratatix.player.data.FsLog
import com.dratatix.player.data.TrailerLinks
import com.dratatix.player.databinding.ActivityTrailerBinding

import kotlin.math.abs

/** Trailer en landscape dentro de la app; si no carga, muestra un panel alternativo. */
class TrailerPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrailerBinding
    private val handler = Handler(Looper.getMainLooper())

    private var videoId = ""
    /**
     * Once true, the fallback panel stays up and the top bar no longer appears.
     */
    private var fallbackShown = false
    /**
     * Limits the retry on the second page to a single attempt.
     */
    private var triedFallbackUrl = false
    /**
     * Set only by Bridge.onReady, so the timeout and error handling cannot replace a player that
     * is already working.
     */
    private var playerReady = false

    private var chromeVisible = false
    private var touchDownAt = 0L
    private var touchDownX = 0f
    private var touchDownY = 0f

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    /** Diagnóstico FS trailer. Host solo (nunca query/tokens). */
    private fun fsEmit(event: String, vararg extra: Pair<String, Any?>) {
        // Builds one line from the event name and the extra key-value pairs, then writes it both
        // to logcat and to the diagnostics store.
        val line = FsLog.line(event, true, null, null, null, null) + FsLog.kv(*extra)
        Log.i("INNOVA_FS", line)
        FsDiagnostics.append(this, line)
    }

    /**
     * Runs LOAD_TIMEOUT_MS after the first load; if the page has not called onReady by then, the
     * load counts as failed.
     */
    private val loadTimeout = Runnable {
        if (!playerReady) showFallback(embedBlocked = false)
    }

    private val hideChromeRunnable = Runnable { hideChrome() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        binding = ActivityTrailerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersiveMode.enter(this)
        // The bar starts hidden and shows only after a tap or other user interaction.
        binding.trailerTopBar.visibility = View.GONE

        videoId = intent.getStringExtra(EXTRA_VIDEO_ID).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.trailerTitle.text = "$title · ${getString(R.string.action_trailer)}"

        binding.trailerCloseButton.applyTvFocus()
        binding.trailerCloseButton.setOnClickListener { finish() }
        binding.trailerBackButton.applyTvFocus()
        binding.trailerBackButton.setOnClickListener { finish() }
        binding.trailerOutsideButton.applyTvFocus()
        binding.trailerOutsideButton.setOnClickListener { openOutside() }

        // A blank id cannot build a page URL, so the fallback appears at once and no WebView setup
        // or timeout happens.
        if (videoId.isBlank()) {
            showFallback(embedBlocked = false)
            return
        }

        val wv = binding.trailerWebView
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // Lets the embedded player start playing without a tap.
        wv.settings.mediaPlaybackRequiresUserGesture = false
        wv.settings.loadWithOverviewMode = true
        wv.settings.useWideViewPort = true
        // Exposes Bridge to the page's script under the name InnovaBridge.
        wv.addJavascriptInterface(Bridge(), "InnovaBridge")
        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedError(v: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Only main-frame errors count, so failed subresources are ignored, as are errors
                // after the player is ready or the panel is shown.
                if (req?.isForMainFrame == true && !playerReady && !fallbackShown) {
                    // The first error loads the fallback page with the same id, and a second error
                    // shows the panel. The timeout is not re-armed, so both attempts share one
                    // timeout window.
                    if (!triedFallbackUrl) {
                        triedFallbackUrl = true
                        fsEmit("trailer_fallback", "host" to FsLog.hostOf(TRAILER_PAGE_FALLBACK))
                        v?.loadUrl("$TRAILER_PAGE_FALLBACK$videoId")
                    } else {
                        showFallback(embedBlocked = false)
                    }
                }
            }
        }
        wv.loadUrl("$TRAILER_PAGE_PRIMARY$videoId")
        fsEmit("trailer_load", "host" to FsLog.hostOf(TRAILER_PAGE_PRIMARY))
        handler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS)
    }

    /**
     * The page's JavaScript calls these methods off the UI thread, so each one hops to the UI
     * thread before touching state or views.
     */
    inner class Bridge {
        @JavascriptInterface
        fun onReady() {
            runOnUiThread {
                playerReady = true
                handler.removeCallbacks(loadTimeout)
                fsEmit("trailer_ready")
            }
        }

        @JavascriptInterface
        fun onError(code: Int) {
            runOnUiThread {
                fsEmit("trailer_error", "code" to code)
                handler.removeCallbacks(loadTimeout)
                // 101 / 150: embed bloqueado u error IFrame — fallback explícito.
                showFallback(embedBlocked = code == 101 || code == 150)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.x
                touchDownY = ev.y
                touchDownAt = ev.eventTime
            }
            // A tap is an up event within 24 px of the down point on both axes and less than 400
            // ms after it. For example, a down at (100,100) and an up at (110,90) 300 ms later
            // counts, while a 30 px drag does not. A tap while the bar is visible only extends its
            // timer.
            MotionEvent.ACTION_UP -> {
                val slop = 24f
                val timeout = 400L
                val tap = abs(ev.x - touchDownX) < slop &&
                    abs(ev.y - touchDownY) < slop &&
                    ev.eventTime - touchDownAt < timeout
                if (tap && !fallbackShown) {
                    if (chromeVisible) {
                        restartChromeTimer()
                    } else {
                        showChrome()
                    }
                }
            }
        }
        // Events always continue through normal dispatch, so the WebView and buttons still receive
        // them.
        return super.dispatchTouchEvent(ev)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // onUserInteraction also fires for key presses, so remote keys reveal the bar as well.
        if (!chromeVisible && !fallbackShown) {
            showChrome()
        }
    }

    private fun showChrome() {
        if (fallbackShown) return
        chromeVisible = true
        binding.trailerTopBar.visibility = View.VISIBLE
        // Leaving immersive mode brings the system bars back together with the top bar.
        ImmersiveMode.exit(this)
        restartChromeTimer()
    }

    private fun hideChrome() {
        chromeVisible = false
        binding.trailerTopBar.visibility = View.GONE
        ImmersiveMode.enter(this)
    }

    private fun restartChromeTimer() {
        // Removing the pending hide first keeps only one queued, so repeated taps move the hide to
        // CHROME_HIDE_MS after the last tap.
        handler.removeCallbacks(hideChromeRunnable)
        handler.postDelayed(hideChromeRunnable, CHROME_HIDE_MS)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus can bring the system bars back, so immersive mode is re-entered only
        // when neither the bar nor the panel should be visible.
        if (hasFocus && !chromeVisible && !fallbackShown) ImmersiveMode.enter(this)
    }

    private fun showFallback(embedBlocked: Boolean) {
        // The timeout, a page error and Bridge.onError can all call this, so only the first call's
        // embedBlocked chooses the message.
        if (fallbackShown) return
        fallbackShown = true
        fsEmit("trailer_fallback_shown", "embed_blocked" to embedBlocked)
        handler.removeCallbacks(loadTimeout)
        handler.removeCallbacks(hideChromeRunnable)
        ImmersiveMode.exit(this)
        binding.trailerWebView.visibility = View.GONE
        binding.trailerFallbackPanel.visibility = View.VISIBLE
        binding.trailerFallbackText.setText(
            if (embedBlocked) R.string.trailer_embed_blocked else R.string.trailer_load_failed,
        )
        // Opening the trailer in another app is offered only when the embed was blocked.
        binding.trailerOutsideButton.visibility =
            if (embedBlocked) View.VISIBLE else View.GONE
        binding.trailerBackButton.requestFocus()
    }

    private fun openOutside() {
        // The activity finishes only if another app starts; if the start throws, a toast is shown
        // and the activity stays open.
        val uri = Uri.parse(TrailerLinks.watchUrl(videoId))
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            finish()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.trailer_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPause() {
        // Pauses the WebView's media and timers while the activity is in the background.
        binding.trailerWebView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.trailerWebView.onResume()
    }

    override fun onDestroy() {
        // Pending runnables are dropped so none of them touches the views after the WebView is
        // destroyed.
        handler.removeCallbacks(loadTimeout)
        handler.removeCallbacks(hideChromeRunnable)
        binding.trailerWebView.destroy()
        ImmersiveMode.exit(this)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_VIDEO_ID = "trailer_video_id"
        private const val EXTRA_TITLE = "trailer_title"
        private const val TRAILER_PAGE_PRIMARY = "https://trailers.example/trailer?v="
        /**
         * A system property can override the fallback page prefix; otherwise the built-in default
         * is used.
         */
        private val TRAILER_PAGE_FALLBACK = System.getProperty("innova.trailer.page") ?: "http://203.0.113.10:8798/trailer?v="
        private const val LOAD_TIMEOUT_MS = 20_000L
        private const val CHROME_HIDE_MS = 3_000L

        /**
         * The extra keys are private, so callers pass the id and title through this builder.
         */
        fun intent(context: Context, videoId: String, title: String): Intent =
            Intent(context, TrailerPlayerActivity::class.java)
                .putExtra(EXTRA_VIDEO_ID, videoId)
                .putExtra(EXTRA_TITLE, title)
    }
}

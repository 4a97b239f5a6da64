/*
 * Sets up the shared phone bottom bar and routes its taps to the section activities. setup colours
 * the four items, accent for the current destination and secondary for the rest, and attaches a
 * click listener only to the non-current ones. A tap calls go, which sends Movies, Series and Live
 * through ParentalGate.ensureSection with navigation as the callback, while Home goes straight to
 * navigate. navigate picks the target activity, tags Movies and Series with the extra_kind, and
 * starts it with clear-top and single-top flags.
 */
package com.dratatix.player.ui

import android.content.Intent
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dratatix.player.R
import com.dratatix.player.databinding.LayoutPhoneBottomNavBinding

/**
 * Barra inferior compartida. Navegación ENTRE SECCIONES:
 *  - Inicio  → [PhoneHomeActivity]
 *  - Películas/Series → [PhoneSectionActivity] (filtrada por kind, extra)
 *  - Live TV → [PhoneLiveActivity]
 * Películas, Series y Live TV pasan antes por [ParentalGate].
 */
object PhoneNav {

    fun setup(activity: AppCompatActivity, nav: LayoutPhoneBottomNavBinding, current: PhoneDest) {
        val accent = ContextCompat.getColor(activity, R.color.innova_accent)
        val dim = ContextCompat.getColor(activity, R.color.innova_text_secondary)
        fun style(item: TextView, dest: PhoneDest) {
            item.setTextColor(if (dest == current) accent else dim)
            // The current item gets no listener, so tapping the section already shown does
            // nothing.
            if (dest != current) {
                item.setOnClickListener { go(activity, dest) }
            }
        }
        style(nav.navHome, PhoneDest.HOME)
        style(nav.navMovies, PhoneDest.MOVIES)
        style(nav.navSeries, PhoneDest.SERIES)
        style(nav.navLive, PhoneDest.LIVE)
    }

    /** Navegación a una sección, con el [ParentalGate] de esa sección. */
    fun goToSection(activity: AppCompatActivity, dest: PhoneDest) {
        go(activity, dest)
    }

    private fun go(activity: AppCompatActivity, dest: PhoneDest) {
        val sectionName = when (dest) {
            PhoneDest.MOVIES -> "movies"
            PhoneDest.SERIES -> "series"
            PhoneDest.LIVE -> "live"
            PhoneDest.HOME -> null      // Inicio no pasa por el ParentalGate
        }
        if (sectionName != null) {
            // The activity start sits inside the lambda, so it runs only if ensureSection invokes
            // the callback.
            ParentalGate.ensureSection(activity, sectionName) { navigate(activity, dest) }
        } else {
            navigate(activity, dest)
        }
    }

    private fun navigate(activity: AppCompatActivity, dest: PhoneDest) {
        val target: Class<*> = when (dest) {
            PhoneDest.HOME -> PhoneHomeActivity::class.java
            PhoneDest.MOVIES, PhoneDest.SERIES -> PhoneSectionActivity::class.java
            PhoneDest.LIVE -> PhoneLiveActivity::class.java
        }
        val intent = Intent(activity, target).apply {
            if (dest == PhoneDest.MOVIES || dest == PhoneDest.SERIES) {
                // Movies and Series share PhoneSectionActivity and differ only by this extra, the
                // enum name, for example "SERIES".
                putExtra("extra_kind", dest.name)
            }
            // If the target is already in the task, the activities above it are finished and that
            // instance gets the intent through onNewIntent instead of a new copy being stacked.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
    }
}

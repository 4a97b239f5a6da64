package com.dratatix.player.ui

import com.dratatix.player.data.Catalog
import com.dratatix.player.data.EpgNow
import com.dratatix.player.data.LiveChannel

import kotlinx.coroutines.delay

/** Trae el EPG de los canales de [pending] y rebindea. */
suspend fun loadEpgFor(pending: List<Long>, byId: Map<Long, LiveChannel>, activity: PhoneLiveActivity, adapters: List<PhoneChannelAdapter>) {
    for (id in pending) {
        // Ids with no channel in byId are skipped and get no cache entry.
        val ch = byId[id] ?: continue
        val now = System.currentTimeMillis() / 1000
        val p: EpgNow? = try {
            Catalog.epgNow(activity, ch, now)
        } catch (e: Exception) {
            null
        }
        // A failed request also stores null here, and adapters are rebound with it.
        activity.epgCache[id] = p
        // Time is read again because the request may have taken a while.
        val cur = System.currentTimeMillis() / 1000
        adapters.forEach { it.bindEpg(id, p, cur) }
        // Requests run one after another, spaced 120 ms apart.
        delay(120)   // pausa entre peticiones
    }
}

/*
 * Shows the user's stored favorites as one sectioned list. Every onResume rebuilds the rows from
 * FavoritesStore, groups them under headers and installs a new inner adapter over that fixed
 * snapshot. Tapping a row routes by entry type through ParentalGate.ensureSection. Removing a row,
 * by long press or its favorite button, deletes it from the store and calls render() again. Live
 * entries are looked up in the live catalog on the IO dispatcher before PlayerActivity is started.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.databinding.ActivityFavoritesBinding
import com.dratatix.player.databinding.ItemRailBinding
import com.dratatix.player.databinding.ItemRbCatchupRowBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Consolidated Live / Movies / Series favorites on one screen. VOD
 * favorites navigate to their details screen; live rows play directly.
 */
class FavoritesActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, so render() can use it.
     */
    private lateinit var binding: ActivityFavoritesBinding

    /**
     * The wrapped context becomes this activity's base, so every later string and resource lookup
     * here goes through createLanguageContext's result.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(createLanguageContext(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityFavoritesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applySectionBackVisibility(this, binding.favoritesBack)
        binding.favoritesBack.applyTvFocus()
        binding.favoritesBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.favoritesRecycler.layoutManager = LinearLayoutManager(this)
        // Declares that content changes do not alter the RecyclerView's own size, so it can skip
        // re-measuring itself.
        binding.favoritesRecycler.setHasFixedSize(true)
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than once in onCreate picks up favorites added or removed
        // elsewhere when the user comes back to this screen.
        render()
    }

    private fun render() {
        val all = FavoritesStore.all(this)
        if (all.isEmpty()) {
            // Dropping the adapter clears rows left over from an earlier render before the empty
            // message is shown.
            binding.favoritesRecycler.adapter = null
            binding.favoritesMessage.setText(R.string.rb_c_favorites_empty)
            binding.favoritesMessage.visibility = View.VISIBLE
            return
        }
        binding.favoritesMessage.visibility = View.GONE

        val rows = ArrayList<Row>()
        // Both "movie" and "vod" go under Movies. A type matching none of these filters gets no
        // row. For example, [live A, vod B, series C, movie D] gives Live header, A, Movies
        // header, B, D, Series header, C, in FavoritesStore order.
        val live = all.filter { it.type == "live" }
        val movies = all.filter { it.type == "movie" || it.type == "vod" }
        val series = all.filter { it.type == "series" }
        if (live.isNotEmpty()) {
            rows.add(Row.Header(R.string.nav_live))
            live.forEach { rows.add(Row.EntryRow(it)) }
        }
        if (movies.isNotEmpty()) {
            rows.add(Row.Header(R.string.nav_movies))
            movies.forEach { rows.add(Row.EntryRow(it)) }
        }
        if (series.isNotEmpty()) {
            rows.add(Row.Header(R.string.nav_series))
            series.forEach { rows.add(Row.EntryRow(it)) }
        }
        binding.favoritesRecycler.adapter = FavoritesAdapter(rows)
    }

    private fun openEntry(entry: FavoriteEntry) {
        // Any type other than "live" or "series", including "movie" and "vod", opens
        // MovieDetailActivity under the "movies" section key.
        when (entry.type) {
            "live" -> ParentalGate.ensureSection(this, "live") { playLive(entry) }
            "series" -> ParentalGate.ensureSection(this, "series") {
                startActivity(SeriesDetailActivity.intent(this, entry.id))
            }
            else -> ParentalGate.ensureSection(this, "movies") {
                startActivity(MovieDetailActivity.intent(this, entry.id))
            }
        }
    }

    /**
     * Loads the whole live list with a null argument and matches the entry by id. A thrown
     * exception and a missing id both end in the same toast. Work runs on IO, and the launch
     * resumes on the activity's scope to show the toast or start the player.
     */
    private fun playLive(entry: FavoriteEntry) {
        lifecycleScope.launch {
            val channel = try {
                withContext(Dispatchers.IO) {
                    Catalog.liveStreams(this@FavoritesActivity, null).firstOrNull { it.id == entry.id }
                }
            } catch (e: Exception) {
                null
            }
            if (channel == null) {
                Toast.makeText(this@FavoritesActivity, R.string.error_load_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // A failed category lookup does not stop playback. It falls back to an empty category
            // name.
            val category = withContext(Dispatchers.IO) {
                try {
                    Catalog.categoryNameOf(this@FavoritesActivity, channel)
                } catch (e: Exception) {
                    ""
                }
            }
            PlayerActivity.start(
                this@FavoritesActivity,
                Catalog.liveUrl(this@FavoritesActivity, channel),
                channel.name,
                channel,
                category
            )
        }
    }

    /**
     * Instead of removing a single row, the whole list is rebuilt from the store. Removing the
     * last favorite therefore switches to the empty message.
     */
    private fun removeEntry(entry: FavoriteEntry) {
        FavoritesStore.remove(this, entry.type, entry.id)
        render()
    }

    private sealed class Row {
        data class Header(val titleRes: Int) : Row()
        data class EntryRow(val entry: FavoriteEntry) : Row()
    }

    private inner class FavoritesAdapter(private val rows: List<Row>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The view type comes only from the row's class, which keeps it aligned with the holder
         * cast in onBindViewHolder.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is Row.Header -> TYPE_HEADER
            is Row.EntryRow -> TYPE_ENTRY
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) {
                HeaderHolder(ItemRailBinding.inflate(inflater, parent, false))
            } else {
                EntryHolder(ItemRbCatchupRowBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> (holder as HeaderHolder).binding.root.apply {
                    setText(row.titleRes)
                    isFocusable = false
                    background = null
                    setTextColor(ContextCompat.getColor(this@FavoritesActivity, R.color.innova_accent))
                }
                is Row.EntryRow -> (holder as EntryHolder).binding.let { b ->
                    val entry = row.entry
                    // Visibility is reset on every bind, so a recycled holder that showed an image
                    // does not show it for an entry with a blank imageUrl.
                    b.rbRowIcon.visibility = if (entry.imageUrl.isBlank()) View.GONE else View.VISIBLE
                    if (entry.imageUrl.isNotBlank()) ImageLoader.loadInto(b.rbRowIcon, entry.imageUrl)
                    b.rbRowTitle.text = entry.name
                    b.rbRowSubtitle.setText(
                        when (entry.type) {
                            "live" -> R.string.nav_live
                            "series" -> R.string.nav_series
                            else -> R.string.nav_movies
                        }
                    )
                    b.rbRowSubtitle.visibility = View.VISIBLE
                    // In this row layout the archive view stays hidden, and the fav view acts as
                    // the remove button.
                    b.rbRowArchive.visibility = View.GONE
                    b.rbRowFav.visibility = View.VISIBLE
                    b.rbRowFav.setTextColor(ContextCompat.getColor(this@FavoritesActivity, R.color.innova_accent))
                    b.rbRowFav.contentDescription =
                        this@FavoritesActivity.getString(R.string.rb_c_favorite_remove)
                    b.rbRowFav.applyTvFocus()
                    b.rbRowFav.setOnClickListener { removeEntry(entry) }
                    b.root.applyTvFocus()
                    b.root.setOnClickListener { openEntry(entry) }
                    // Returning true consumes the long press, so no click, and no openEntry call,
                    // follows the removal.
                    b.root.setOnLongClickListener { removeEntry(entry); true }
                }
            }
        }

        override fun getItemCount() = rows.size

        inner class HeaderHolder(val binding: ItemRailBinding) : RecyclerView.ViewHolder(binding.root)
        inner class EntryHolder(val binding: ItemRbCatchupRowBinding) : RecyclerView.ViewHolder(binding.root)
    }

    /**
     * Distinct constants let getItemViewType and onCreateViewHolder agree on which binding to
     * inflate.
     */
    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ENTRY = 1
    }
}

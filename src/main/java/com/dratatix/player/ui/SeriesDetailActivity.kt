/*
 * Shows one series from an Xtream source: onCreate reads the series id, passes the parental lock
 * and source checks, then loads the series info in a coroutine. It fills the header from the
 * result (title, poster, meta line, plot, favorite and trailer buttons) and flattens the seasons
 * into one row list for the inner adapter. Tapping an episode runs a premium check, then an
 * adult-category lookup that may require adult verification, then starts PlayerActivity.
 * Long-pressing an episode starts, resumes or shows its download, keyed by a ref key in
 * MediaLibrary. The adapter's view types 0 and 1 are also read by focusFirstEpisode.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratatix.player.R
import com.dratatix.player.data.AdultContent
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.DeviceMode
import com.dratatix.player.data.DeviceModeStore
import com.dratatix.player.data.Episode
import com.dratatix.player.data.FavoriteEntry
import com.dratatix.player.data.FavoritesStore
import com.dratatix.player.data.LibraryEntry
import com.dratatix.player.data.MediaLibrary
import com.dratatix.player.data.ParentalStore
import com.dratatix.player.data.Ratings
import com.dratatix.player.data.SeriesDetail
import com.dratatix.player.data.SourcesStore
import com.dratatix.player.data.WatchProgress
import com.dratatix.player.data.XtreamClient
import com.dratatix.player.data.XtreamSource
import com.dratatix.player.databinding.ActivitySeriesDetailBinding
import com.dratatix.player.databinding.ItemEpisodeBinding
import com.dratatix.player.databinding.ItemSeasonHeaderBinding
import kotlinx.coroutines.launch

/**
 * Seçilen serinin sezon/bölüm detayını gösterir.
 *
 * Afiş ([SeriesDetail.coverUrl]), puan/yıl/tür ve plot üstte; altında sezon başlıkları
 * ve bölümler tek bir DPAD-gezinebilir listede. Bölüme tıklayınca
 * [PlayerActivity]'yi başlatır.
 */
class SeriesDetailActivity : AppCompatActivity() {

    /**
     * Builds the launch intent; onCreate treats a missing extra and an id of 0 the same way, so 0
     * cannot be used as a real series id.
     */
    companion object {
        private const val EXTRA_SERIES_ID = "series_id"

        fun intent(context: Context, seriesId: Long) =
            Intent(context, SeriesDetailActivity::class.java)
                .putExtra(EXTRA_SERIES_ID, seriesId)
    }

    private lateinit var binding: ActivitySeriesDetailBinding
    /**
     * One client serves the initial load, the playback and download URLs, and both adult-category
     * lookups.
     */
    private val client = XtreamClient()

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with createLanguageContext before the activity uses it, so later
        // getString calls resolve against the wrapped context.
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated, so the device mode is applied before any views
        // exist.
        applyDeviceMode(this)
        binding = ActivitySeriesDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Ebeveyn koruması: dizi bölümü engelliyse seri PIN girilmeden
        // yüklenmez. PIN iptalinde ekran kapanır.
        if (ParentalStore.isSectionBlocked(this, "series") && !ParentalStore.isUnlocked(this)) {
            // recreate() runs onCreate again and repeats this check, so loading continues only if
            // the lock passes on that run; a cancelled PIN closes the screen.
            ParentalGate.promptPin(this) { ok -> if (ok) recreate() else finish() }
            return
        }

        // getLongExtra returns the default 0 when the extra is absent, and the next check rejects
        // 0.
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, 0)
        val source = SourcesStore.activeXtream(this)
        if (source == null || seriesId == 0L) {
            showMessage(R.string.error_no_source)
            return
        }

        binding.episodesRecycler.layoutManager = LinearLayoutManager(this)

        binding.loadingBar.visibility = View.VISIBLE
        // lifecycleScope cancels this load if the activity is destroyed before seriesInfo returns.
        lifecycleScope.launch {
            try {
                val series = client.seriesInfo(source, seriesId)
                binding.loadingBar.visibility = View.GONE
                render(series)

                // Flattens seasons in iteration order, for example season 1 [a, b] and season 2
                // [c] become header 1, a, b, header 2, c, five rows in all.
                val rows = buildList<SeriesRow> {
                    series.seasons.forEach { (seasonNumber, episodes) ->
                        add(SeriesRow.SeasonHeader(getString(R.string.season_label, seasonNumber)))
                        episodes.forEach { add(SeriesRow.EpisodeRow(it)) }
                    }
                }
                // A season with no episodes still adds its header, so rows is empty only when the
                // series has no seasons at all.
                if (rows.isEmpty()) {
                    showMessage(R.string.empty_category)
                    return@launch
                }
                binding.episodesRecycler.adapter = EpisodesAdapter(
                    rows = rows,
                    episodeLabel = { ep -> getString(R.string.episode_label, ep.number) },
                    onClick = { episode ->
                        if (PremiumGate.requirePremium(this@SeriesDetailActivity)) {
                            // A local function that captures series, source and episode, so both
                            // the gated path and the direct path start the same playback.
                            fun startEpisode() {
                                val url = client.seriesUrl(source, episode)
                                // The title has the form "<series> — <episode label>: <title>",
                                // and the ": <title>" part is dropped when the episode title is
                                // blank.
                                val name = series.name + " — " +
                                    getString(R.string.episode_label, episode.number) +
                                    episode.title.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                                PlayerActivity.start(
                                    this@SeriesDetailActivity, url, name,
                                    contentKind = "series",
                                    contentId = episode.id.toLongOrNull() ?: 0L,
                                    posterUrl = series.coverUrl,
                                )
                            }
                            // A separate coroutine is needed because the category lookup below
                            // suspends on network calls.
                            lifecycleScope.launch {
                                // Seri yetişkin kategorisindeyse oynatmadan önce yetişkin doğrulaması istenir.
                                val adult = try {
                                    // Fetches the full series list (null category) only to find
                                    // this series' categoryId.
                                    val item = client.seriesList(source, null)
                                        .find { it.id == seriesId }
                                    val ids = AdultContent.adultCategoryIds(
                                        client.seriesCategories(source),
                                    )
                                    // A series that is missing from the list counts as not adult,
                                    // but any exception from either call counts as adult.
                                    item != null && item.categoryId in ids
                                } catch (e: Exception) {
                                    // Kategori bilgisi alınamazsa doğrulama yine istenir.
                                    true
                                }
                                if (adult) {
                                    // Playback starts only through the callback, after adult
                                    // verification passes.
                                    ParentalGate.ensureAdultPlayback(
                                        this@SeriesDetailActivity, "series", "detail",
                                    ) { startEpisode() }
                                } else startEpisode()
                            }
                        }
                    },
                    onLongClick = { episode -> downloadEpisode(series, source, episode, seriesId) },
                )
                // İlk bölüm satırına otomatik focus.
                binding.episodesRecycler.post { focusFirstEpisode() }
            } catch (e: Exception) {
                // Any exception raised during loading, rendering or row building ends up here.
                binding.loadingBar.visibility = View.GONE
                showMessage(R.string.error_load_failed)
            }
        }
    }

    private fun downloadEpisode(
        series: SeriesDetail,
        source: XtreamSource,
        episode: Episode,
        seriesId: Long,
    ) {
        // Keyed like a movie download, e.g. "episode:<source>:42:1001".
        val refKey = "episode:${Catalog.activeSource(this)?.id ?: "src"}:$seriesId:${episode.id}"
        val existing = MediaLibrary.findByRefKey(this, refKey)
        // A null existing entry falls through to the else branch and starts a new download.
        when (existing?.state) {
            // An episode that is already downloaded or still in progress only opens the library
            // screen, so no duplicate is queued.
            LibraryEntry.State.READY, LibraryEntry.State.DOWNLOADING, LibraryEntry.State.QUEUED ->
                startActivity(DownloadActions.libraryIntent(this))
            LibraryEntry.State.PAUSED, LibraryEntry.State.FAILED -> {
                // Resuming needs premium, and the toast is shown when DownloadActions.resume
                // reports failure.
                if (!PremiumGate.requirePremium(this)) return
                if (!DownloadActions.resume(this, existing)) {
                    Toast.makeText(this, R.string.download_source_gone, Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                if (!PremiumGate.requirePremium(this)) return
                // The download title leaves out the episode title, which is passed separately as
                // the subtitle.
                val title = series.name + " — " + getString(R.string.episode_label, episode.number)
                DownloadActions.toastFor(
                    this,
                    DownloadActions.enqueue(this, refKey, title, episode.title, "series", client.seriesUrl(source, episode)),
                )
            }
        }
    }

    private fun render(series: SeriesDetail) {
        binding.detailTitle.text = series.name
        // A blank cover URL skips image loading, so the poster keeps its layout default.
        if (series.coverUrl.isNotBlank()) ImageLoader.loadInto(binding.detailPoster, series.coverUrl)

        // Each part is added only if present, for example year 2020, genre Drama and no
        // displayable rating give "<year label>: 2020 · <genre label>: Drama".
        val meta = buildList {
            series.year?.let { add("${getString(R.string.detail_year)}: $it") }
            if (series.genre.isNotBlank()) add("${getString(R.string.detail_genre)}: ${series.genre}")
            Ratings.display(series.rating)?.let { add("${getString(R.string.detail_rating)}: ★ $it") }
        }.joinToString(" · ")
        binding.detailMeta.text = meta
        binding.detailPlot.text = series.plot
        // A blank plot hides the view, so it takes up no space.
        binding.detailPlot.visibility = if (series.plot.isBlank()) View.GONE else View.VISIBLE
        bindFavoriteButton(series)
        bindTrailerButton(series)
    }

    /** Fragman linki varsa fragman butonunu gösterir. */
    private fun bindTrailerButton(series: SeriesDetail) {
        // Without a trailer URL the button keeps its layout visibility and gets no listener.
        if (series.trailerUrl.isBlank()) return
        binding.trailerButton.applyTvFocus()
        binding.trailerButton.visibility = View.VISIBLE
        binding.trailerButton.setOnClickListener {
            fun openTrailer() = TrailerActions.open(this, series.trailerUrl, series.name)
            // +18 fragman akışı da yetişkin doğrulamasından geçer.
            val source = SourcesStore.activeXtream(this) ?: return@setOnClickListener openTrailer()
            lifecycleScope.launch {
                // Uses the same rule as the episode path: a series missing from the list is not
                // adult, and any lookup error counts as adult.
                val adult = try {
                    val item = client.seriesList(source, null).find { it.id == series.id }
                    val ids = AdultContent.adultCategoryIds(client.seriesCategories(source))
                    item != null && item.categoryId in ids
                } catch (e: Exception) {
                    // Kategori bilgisi alınamazsa doğrulama yine istenir.
                    true
                }
                if (adult) ParentalGate.ensureAdultPlayback(this@SeriesDetailActivity, "series", "detail") { openTrailer() }
                else openTrailer()
            }
        }
    }

    /** Favori butonu yalnızca telefon modunda. */
    private fun bindFavoriteButton(series: SeriesDetail) {
        // In every mode other than PHONE the button is left untouched.
        if (DeviceModeStore.get(this) != DeviceMode.PHONE) return
        val entry = FavoriteEntry("series", series.id, series.name, series.coverUrl)
        // Reads the store on every call, so after toggle() the label matches the stored state.
        fun refresh(btn: Button) = btn.setText(
            if (FavoritesStore.isFavorite(this, entry.type, entry.id)) R.string.action_favorite_active
            else R.string.action_my_favorite,
        )
        binding.favoriteButton.visibility = View.VISIBLE
        refresh(binding.favoriteButton)
        binding.favoriteButton.setOnClickListener {
            FavoritesStore.toggle(this, entry)
            refresh(binding.favoriteButton)
        }
    }

    /** İlk tıklanabilir bölüm satırına focus (sezon başlıkları atlanır). */
    private fun focusFirstEpisode() {
        // Scans for the first row of view type 1 and stops there, even if that row has no laid-out
        // view holder yet, in which case nothing gets focus.
        for (pos in 0 until (binding.episodesRecycler.adapter?.itemCount ?: 0)) {
            if (binding.episodesRecycler.adapter?.getItemViewType(pos) == 1) {
                binding.episodesRecycler.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
                return
            }
        }
    }

    /** Yükleme çubuğunu gizleyip ekrana mesaj gösterir (hata veya boş içerik). */
    private fun showMessage(messageRes: Int) {
        binding.loadingBar.visibility = View.GONE
        binding.messageText.text = getString(messageRes)
        binding.messageText.visibility = View.VISIBLE
    }

    /** Sezon başlıkları + bölüm satırlarından oluşan tek liste. */
    private inner class EpisodesAdapter(
        private val rows: List<SeriesRow>,
        private val episodeLabel: (Episode) -> String,
        private val onClick: (Episode) -> Unit,
        private val onLongClick: (Episode) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * These type values are also compared by onCreateViewHolder (0 is a header) and by
         * focusFirstEpisode (1 is an episode).
         */
        override fun getItemViewType(position: Int) = when (rows[position]) {
            is SeriesRow.SeasonHeader -> 0
            is SeriesRow.EpisodeRow -> 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                HeaderHolder(ItemSeasonHeaderBinding.inflate(inflater, parent, false))
            } else {
                val bb = ItemEpisodeBinding.inflate(inflater, parent, false)
                // Only episode rows get applyTvFocus; header rows get none.
                bb.root.applyTvFocus()
                EpisodeHolder(bb)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is SeriesRow.SeasonHeader -> (holder as HeaderHolder).binding.root.text = row.label
                is SeriesRow.EpisodeRow -> {
                    val holder = holder as EpisodeHolder
                    val binding = holder.binding
                    val episode = row.episode
                    binding.episodeNumber.text = episodeLabel(episode)
                    binding.episodeTitle.text = episode.title
                    binding.episodeDuration.text = episode.duration
                    binding.episodeDuration.visibility =
                        if (episode.duration.isBlank()) View.GONE else View.VISIBLE
                    // Ids that are not numeric or not positive skip the lookup and give 0, which
                    // hides the bar.
                    val progress = episode.id.toLongOrNull()?.takeIf { it > 0L }
                        ?.let { WatchProgress.progressFraction(this@SeriesDetailActivity, "series", it) }
                        ?: 0f
                    binding.episodeProgress.visibility = if (progress > 0f) View.VISIBLE else View.GONE
                    // The fraction is scaled by 1000, so 0.25 sets the bar to 250.
                    if (progress > 0f) binding.episodeProgress.progress = (progress * 1000).toInt()
                    // Listeners are set again on each bind, so a recycled holder always acts on
                    // the episode it currently shows.
                    binding.root.setOnClickListener { onClick(episode) }
                    binding.root.setOnLongClickListener { onLongClick(episode); true }
                    // DPAD aşağı: sezon başlıklarını atlayıp bir sonraki bölüme geç.
                    binding.root.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                            return@setOnKeyListener false
                        }
                        // Uses the live adapter position rather than the bound one, and
                        // NO_POSITION (a row being removed) leaves the key to default handling.
                        val pos = holder.bindingAdapterPosition
                        if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
                        // With rows header, a, b, header, c, pressing down on b (position 2) moves
                        // to position 4 and skips the header.
                        val next = (pos + 1 until rows.size)
                            .firstOrNull { rows[it] is SeriesRow.EpisodeRow }
                        next?.let { focusEpisodePosition(it) }
                        // The key is consumed even when no later episode exists, so focus stays on
                        // the last episode and does not move to a header.
                        true
                    }
                }
            }
        }

        /**
         * The target row may not be laid out until after the scroll, so the lookup is retried up
         * to four more times, 70 ms apart, before giving up without focusing anything.
         */
        private fun focusEpisodePosition(position: Int, attempt: Int = 0) {
            val recycler = binding.episodesRecycler
            recycler.scrollToPosition(position)
            recycler.post {
                val holder = recycler.findViewHolderForAdapterPosition(position)
                when {
                    holder != null -> holder.itemView.requestFocus()
                    attempt < 4 -> recycler.postDelayed({ focusEpisodePosition(position, attempt + 1) }, 70)
                }
            }
        }

        /**
         * Headers and episodes are counted together, matching the positions used by
         * getItemViewType.
         */
        override fun getItemCount() = rows.size

        /**
         * Inner classes so the holders can reach the adapter and activity; each one exposes its
         * binding for onBindViewHolder.
         */
        inner class EpisodeHolder(val binding: ItemEpisodeBinding) : RecyclerView.ViewHolder(binding.root)
        inner class HeaderHolder(val binding: ItemSeasonHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    }
}

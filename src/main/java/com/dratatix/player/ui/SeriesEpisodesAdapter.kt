/*
 * Shows a fixed list of SeriesRow items in a RecyclerView, giving season headers and episodes
 * separate view types and holders. getItemViewType maps each row class to a type,
 * onCreateViewHolder inflates the binding for that type, and onBindViewHolder casts the holder
 * back to fill it. The casts hold only because the same position always yields the same type. The
 * rows list is read and never changed here, so the item count stays fixed for the adapter's life.
 */
package com.dratatix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.dratatix.player.data.Episode
import com.dratatix.player.databinding.ItemEpisodeBinding
import com.dratatix.player.databinding.ItemSeasonHeaderBinding

/**
 * Adapter for the flattened season + episode rows of the series screen. Season headers are plain
 * text rows; episodes are focusable tiles with their number label.
 */
class SeriesEpisodesAdapter(
    private val rows: List<SeriesRow>,
    private val episodeLabel: (Episode) -> String,
    private val onClick: (Episode) -> Unit,
    private val onLongClick: ((Episode) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The when has no else branch, so a new SeriesRow subclass will not compile until it is given
     * a type here.
     */
    override fun getItemViewType(position: Int): Int =
        when (rows[position]) {
            is SeriesRow.SeasonHeader -> TYPE_HEADER
            is SeriesRow.EpisodeRow -> TYPE_EPISODE
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than TYPE_HEADER gets an episode tile.
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(ItemSeasonHeaderBinding.inflate(inflater, parent, false))
        } else {
            EpisodeHolder(ItemEpisodeBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Each branch casts to the holder type that getItemViewType chose for this same row.
        when (row) {
            is SeriesRow.SeasonHeader -> (holder as HeaderHolder).binding.root.text = row.label
            is SeriesRow.EpisodeRow -> {
                val episode = row.episode
                val b = (holder as EpisodeHolder).binding
                b.episodeNumber.text = episodeLabel(episode)
                b.episodeTitle.text = episode.title
                b.episodeDuration.text = episode.duration
                // Hidden when blank, so an episode with no duration does not show an empty
                // duration field.
                b.episodeDuration.isVisible = episode.duration.isNotBlank()
                b.root.applyTvFocus()
                b.root.setOnClickListener { onClick(episode) }
                // Holders are recycled, so the long-click listener is set on every bind, even to
                // null. Otherwise a reused tile could keep the previous episode's handler.
                // Returning true marks the long press as handled.
                b.root.setOnLongClickListener(
                    if (onLongClick != null) {
                        {
                            onLongClick.invoke(episode)
                            true
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    class HeaderHolder(val binding: ItemSeasonHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    class EpisodeHolder(val binding: ItemEpisodeBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * These values only need to differ from each other.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_EPISODE = 1
    }
}

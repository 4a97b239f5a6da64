/*
 * Lets the user choose, for each of the "live", "vod" and "series" sections, which category names
 * are hidden, with checked boxes meaning visible and hidden names kept as Locale.ROOT lowercase
 * keys. onCreate first seeds one in-memory hidden set per section from SectionVisibility, then
 * load fetches the three category lists on the IO dispatcher and buildSection adds a header, a
 * select-all row and one row per name. Every click changes that section's set, saves the whole set
 * through persist and then re-syncs every box of the section with refreshSection.
 */
package com.dratatix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratatix.player.R
import com.dratatix.player.data.Catalog
import com.dratatix.player.data.SectionVisibility
import com.dratatix.player.databinding.ActivityHiddenCategoriesBinding
import com.dratatix.player.databinding.ItemRbCheckRowBinding
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HiddenCategoriesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHiddenCategoriesBinding

    /**
     * Maps a section id to its hidden names, stored lowercase so that comparisons ignore case.
     */
    private val hiddenBySection = HashMap<String, MutableSet<String>>()
    /**
     * Holds the checkboxes created for each section so that refreshSection can update them without
     * inflating the rows again.
     */
    private val uiBySection = HashMap<String, SectionUi>()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityHiddenCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The sets must be filled before load builds the rows, because each row's starting checked
        // state is read from them.
        listOf("live", "vod", "series").forEach { section ->
            hiddenBySection[section] = SectionVisibility.hiddenNames(this, section).toMutableSet()
        }

        load()
    }

    private fun load() {
        if (!Catalog.hasSource(this)) {
            showMessage(getString(R.string.rb_d_hidden_no_source))
            return
        }

        showMessage(getString(R.string.rb_d_hidden_loading))

        // The three fetches run one after another on the IO dispatcher. If a fetch throws, it
        // yields an empty list, so that section shows the empty-section text and the other
        // sections still load.
        lifecycleScope.launch {
            val live = withContext(Dispatchers.IO) {
                try { Catalog.liveCategories(this@HiddenCategoriesActivity) } catch (e: Exception) { emptyList() }
            }
            val vod = withContext(Dispatchers.IO) {
                try { Catalog.vodCategories(this@HiddenCategoriesActivity) } catch (e: Exception) { emptyList() }
            }
            val series = withContext(Dispatchers.IO) {
                try { Catalog.seriesCategories(this@HiddenCategoriesActivity) } catch (e: Exception) { emptyList() }
            }

            showMessage(null)

            buildSection("live", R.string.rb_d_hidden_live, live.map { it.name })
            buildSection("vod", R.string.rb_d_hidden_vod, vod.map { it.name })
            buildSection("series", R.string.rb_d_hidden_series, series.map { it.name })

            // This runs after all three sections are added, so focus goes to the first child whose
            // isFocusable returns true.
            focusFirstRow()
        }
    }

    private fun buildSection(section: String, titleRes: Int, rawNames: List<String>) {
        val inflater = LayoutInflater.from(this)
        val container = binding.hiddenContainer

        val ui = SectionUi()
        uiBySection[section] = ui

        val header = TextView(this).apply {
            text = getString(titleRes)
            setTextColor(getColor(R.color.innova_accent))
            textSize = 20f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 24 }
        }
        container.addView(header)

        // Blank names are dropped and duplicates that differ only in case are merged, keeping the
        // first spelling. For example, "News" followed by "NEWS" gives one row labelled "News"
        // with the key "news".
        val names = rawNames
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }

        if (names.isEmpty()) {
            val empty = TextView(this).apply {
                text = getString(R.string.rb_d_hidden_empty_section)
                setTextColor(getColor(R.color.innova_text_secondary))
                textSize = 16f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 8 }
            }
            container.addView(empty)
            return
        }

        val allRow = ItemRbCheckRowBinding.inflate(inflater, container, false)
        allRow.rbCheckText.text = getString(R.string.rb_d_select_all)
        // The select-all box starts checked only when none of this section's names is in the
        // hidden set.
        allRow.rbCheckBox.isChecked = names.none { hiddenSet(section).contains(it.lowercase(Locale.ROOT)) }
        ui.selectAllBox = allRow.rbCheckBox
        allRow.root.applyTvFocus()
        allRow.root.setOnClickListener {
            val hidden = hiddenSet(section)
            // Hide every name when all are visible, otherwise show them all.
            val allVisible = names.none { hidden.contains(it.lowercase(Locale.ROOT)) }
            if (allVisible) {
                names.forEach { hidden.add(it.lowercase(Locale.ROOT)) }
            } else {
                names.forEach { hidden.remove(it.lowercase(Locale.ROOT)) }
            }
            persist(section)
            refreshSection(section)
        }
        container.addView(allRow.root)

        names.forEach { name ->
            val row = ItemRbCheckRowBinding.inflate(inflater, container, false)
            row.rbCheckText.text = name
            row.rbCheckBox.isChecked = !hiddenSet(section).contains(name.lowercase(Locale.ROOT))
            // Stores the display name with its box; refreshSection lowercases it again to look it
            // up.
            ui.rowBoxes.add(name to row.rbCheckBox)
            row.root.applyTvFocus()
            row.root.setOnClickListener {
                val hidden = hiddenSet(section)
                val key = name.lowercase(Locale.ROOT)
                // A row click flips only this name between hidden and visible.
                if (hidden.contains(key)) hidden.remove(key) else hidden.add(key)
                persist(section)
                refreshSection(section)
            }
            container.addView(row.root)
        }
    }

    private fun refreshSection(section: String) {
        val ui = uiBySection[section] ?: return
        val hidden = hiddenSet(section)
        ui.rowBoxes.forEach { (name, box) ->
            box.isChecked = !hidden.contains(name.lowercase(Locale.ROOT))
        }
        // With rows [A, B] and hidden set {"a"}, A is unchecked, B is checked and select-all is
        // unchecked. When there are no rows, select-all stays unchecked.
        ui.selectAllBox?.isChecked = ui.rowBoxes.isNotEmpty() && ui.rowBoxes.none { hidden.contains(it.first.lowercase(Locale.ROOT)) }
    }

    /**
     * getOrPut stores a new empty set for a section that has no entry yet, so later edits go into
     * the map.
     */
    private fun hiddenSet(section: String): MutableSet<String> =
        hiddenBySection.getOrPut(section) { mutableSetOf() }

    private fun persist(section: String) {
        // Saves the whole current set for the section on every change, not just the name that
        // changed.
        SectionVisibility.setHidden(this, section, hiddenSet(section))
    }

    private fun showMessage(text: String?) {
        // A null or blank message hides the message view instead of showing empty text.
        if (text.isNullOrBlank()) {
            binding.hiddenMessage.visibility = View.GONE
        } else {
            binding.hiddenMessage.text = text
            binding.hiddenMessage.visibility = View.VISIBLE
        }
    }

    private fun focusFirstRow() {
        val container = binding.hiddenContainer
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child.isFocusable) {
                child.requestFocus()
                return
            }
        }
    }

    /**
     * For a section with no names, buildSection returns early, so selectAllBox stays null and
     * rowBoxes stays empty, and refreshSection then has nothing to change.
     */
    private class SectionUi {
        var selectAllBox: CheckBox? = null
        val rowBoxes = ArrayList<Pair<String, CheckBox>>()
    }
}

package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.data.AppLanguage
import com.dratatix.player.data.LanguageStore
import com.dratatix.player.databinding.ActivityLanguageSelectionBinding

/**
 * Language picker (English or Spanish), shown on first run before the mode picker and from
 * Settings. The choice is stored, then ModeSelectionActivity goes on with the texts in it.
 */
class LanguageSelectionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLanguageSelectionBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first run no mode is stored yet, and this does nothing.
        applyDeviceMode(this)
        binding = ActivityLanguageSelectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        listOf(binding.englishCard, binding.spanishCard).forEach { it.applyTvFocus() }

        binding.englishCard.setOnClickListener { choose(AppLanguage.EN) }
        binding.spanishCard.setOnClickListener { choose(AppLanguage.ES) }

        (if (LanguageStore.get(this) == AppLanguage.ES) binding.spanishCard else binding.englishCard)
            .requestFocus()
    }

    /**
     * ModeSelectionActivity asks for the mode on first run; with a mode already stored it restarts
     * the home screens, so they come up in the new language.
     */
    private fun choose(language: AppLanguage) {
        LanguageStore.set(this, language)
        startActivity(Intent(this, ModeSelectionActivity::class.java))
        finish()
    }
}

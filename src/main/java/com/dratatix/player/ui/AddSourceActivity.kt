/*
 * Lets the user choose between an Xtream and an M3U connection. Each card opens the matching
 * connect screen and then finishes this picker, so the picker is removed from the back stack once
 * a type is chosen.
 */
package com.dratatix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dratatix.player.databinding.ActivityAddSourceBinding

/** Connection-type picker (Xtream / M3U). */
class AddSourceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddSourceBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(createLanguageContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyDeviceMode(this)
        binding = ActivityAddSourceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.xtreamCard.applyTvFocus()
        binding.m3uCard.applyTvFocus()

        // finish() runs right after startActivity, so pressing back on the connect screen skips
        // this picker.
        binding.xtreamCard.setOnClickListener {
            startActivity(Intent(this, XtreamConnectActivity::class.java))
            finish()
        }
        binding.m3uCard.setOnClickListener {
            startActivity(Intent(this, M3uConnectActivity::class.java))
            finish()
        }
        // Gives the first card initial focus for D-pad navigation.
        binding.xtreamCard.requestFocus()
    }
}

package com.dratatix.player.ui

/** Phone navigation destinations. */
enum class PhoneDest { HOME, MOVIES, SERIES, LIVE }

package com.dratatix.player.data

/** What the live screen should do when the app returns to the foreground. */
enum class LiveResumeAction { NONE, PLAY, REPREPARE }

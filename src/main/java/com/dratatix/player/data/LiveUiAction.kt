package com.dratatix.player.data

/** What the UI must do in response to a controller transition. */
enum class LiveUiAction { LOAD_STREAM, ENTER_FULLSCREEN, EXIT_FULLSCREEN, NONE }

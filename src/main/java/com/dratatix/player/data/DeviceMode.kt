package com.dratatix.player.data

/** The layout family the user picked: TV (remote, landscape) or PHONE (touch, portrait). */
enum class DeviceMode { TV, PHONE }

/*
 * Plain Exception subclass that carries only a message, with no cause or extra fields.
 */
package com.dratatix.player.data

class XtreamLoadException(message: String) : Exception(message)

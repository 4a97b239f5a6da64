/*
 * Sealed result type: Success carries an XtreamProfile, while the other three cases are
 * payload-free singletons, so a `when` over them can be exhaustive.
 */
package com.dratatix.player.data

sealed class XtreamAuthResult {
    data class Success(val profile: XtreamProfile) : XtreamAuthResult()
    object AuthRejected : XtreamAuthResult()
    object Unrecognized : XtreamAuthResult()
    object Unreachable : XtreamAuthResult()
}

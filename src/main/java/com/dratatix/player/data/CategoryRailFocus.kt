/*
 * Decides where focus sits on the TV category rail. Picking a category or leaving the grid
 * leftward both land on the selected category's id, and up/down steps move one row but stop at
 * either end.
 */
package com.dratatix.player.data

/** Focus rules of the TV category rail beside the poster grid. */
object CategoryRailFocus {

    /** After a category is picked, focus stays on that category's row. */
    fun afterCategorySelected(categoryId: String): String = categoryId

    /** DPAD-left from the grid's first column returns to the selected category's row. */
    fun onGridLeftEdge(selectedCategoryId: String): String = selectedCategoryId

    /**
     * The row a DPAD-up/down step from [pos] lands on among [itemCount] rows; [pos] itself when the
     * step would leave the rail.
     */
    fun stepTarget(pos: Int, itemCount: Int, forward: Boolean): Int {
        val target = if (forward) pos + 1 else pos - 1
        // e.g. pos 0 stepping up gives -1, so 0 is kept; pos 4 of 5 stepping forward gives 5, so 4
        // is kept; with no rows, pos comes back unchanged.
        return if (target in 0 until itemCount) target else pos
    }
}

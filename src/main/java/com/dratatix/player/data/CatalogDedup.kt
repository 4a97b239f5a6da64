package com.dratatix.player.data

/**
 * Removes items repeated by id. When a preferred category is given, the copy
 * that belongs to that category is kept over copies from other categories.
 */
object CatalogDedup {

    fun <T> forCategory(
        items: List<T>,
        categoryId: String?,
        idOf: (T) -> Long,
        categoryOf: (T) -> String,
    ): List<T> {
        // A null categoryId keeps all items. Otherwise only items in that category remain.
        val scoped = categoryId?.let { selected ->
            items.filter { categoryOf(it) == selected }
        } ?: items
        // Items that were filtered still need de-duplication when one id repeats inside the
        // category.
        return uniqueById(scoped, categoryId, idOf, categoryOf)
    }

    fun <T> uniqueById(
        items: List<T>,
        preferredCategoryId: String?,
        idOf: (T) -> Long,
        categoryOf: (T) -> String,
    ): List<T> {
        // With fewer than two items there is nothing to merge. The same list instance is returned.
        if (items.size < 2) return items
        // A LinkedHashMap keeps each id at the position where it was first seen, even after its
        // value is replaced. Example: [A(1,x), B(2,y), C(1,y)] with preferred y gives [C, B].
        val byId = LinkedHashMap<Long, T>()
        items.forEach { item ->
            val id = idOf(item)
            val current = byId[id]
            // A copy is replaced only by one in the preferred category. Among several preferred
            // copies, the first one wins.
            if (current == null || (
                    preferredCategoryId != null &&
                        categoryOf(item) == preferredCategoryId &&
                        categoryOf(current) != preferredCategoryId
                    )
            ) {
                byId[id] = item
            }
        }
        return byId.values.toList()
    }
}

/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package com.pelsavia.app.ui.screens

class ItemKeyLookup<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the content type of the item at that index, which may be null.
 */
package com.pelsavia.app.ui.screens

class ItemContentTypeLookup<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into an index-based one by reading the item at that
 * index.
 */
package com.pelsavia.app.ui.screens

private class ItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}

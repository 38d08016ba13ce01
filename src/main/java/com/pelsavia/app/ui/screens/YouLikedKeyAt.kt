/*
 * Turns a grid index into a per-item value by reading items at that index and applying key.
 */
package com.pelsavia.app.ui.screens

class YouLikedKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}

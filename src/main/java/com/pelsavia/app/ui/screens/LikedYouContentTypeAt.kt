/*
 * Index-based wrapper: reads the item at index from items and returns contentType applied to it.
 */
package com.pelsavia.app.ui.screens

class LikedYouContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}

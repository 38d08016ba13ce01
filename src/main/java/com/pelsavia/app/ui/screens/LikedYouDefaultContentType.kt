/*
 * Maps every input, null included, to null; one stateless shared instance.
 */
package com.pelsavia.app.ui.screens

object LikedYouDefaultContentType : Function1<Any?, Any?> {

    override fun invoke(it: Any?): Any? = null
}

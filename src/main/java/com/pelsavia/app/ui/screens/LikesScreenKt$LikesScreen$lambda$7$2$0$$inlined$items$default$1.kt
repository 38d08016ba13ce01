/*
 * Maps every input, null included, to null; one stateless shared instance.
 */
package com.pelsavia.app.ui.screens

object `LikesScreenKt$LikesScreen$lambda$7$2$0$$inlined$items$default$1` : Function1<Any?, Any?> {

    override fun invoke(it: Any?): Any? = null
}

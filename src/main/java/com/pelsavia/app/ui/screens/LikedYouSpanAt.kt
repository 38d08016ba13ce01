/*
 * Adapts a per-item span function to an index-based one: each call reads items at index and passes
 * it, with the same scope, to span.
 */
package com.pelsavia.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LikedYouSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    /**
     * An index outside items throws from List.get before span runs.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan = span.invoke(scope, items.get(index))
}

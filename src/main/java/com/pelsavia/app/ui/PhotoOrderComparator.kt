/*
 * Orders photos ascending by their order value using compareValues.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.Photo

internal class PhotoOrderComparator : Comparator<Photo> {
    override fun compare(
        o1: Photo,
        o2: Photo
    ): Int = compareValues(o1.order, o2.order)
}

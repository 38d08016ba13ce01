/*
 * Orders messages by their created_at text; a missing value compares as empty and so sorts first.
 */
package com.pelsavia.app.ui

import com.pelsavia.app.data.Message

internal class MessageCreatedAtComparator : Comparator<Message> {
    override fun compare(
        o1: Message,
        o2: Message
    ): Int = compareValues(o1.created_at.orEmpty(), o2.created_at.orEmpty())
}

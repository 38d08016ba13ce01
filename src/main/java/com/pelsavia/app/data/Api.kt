/*
 * Converts JSON values to nullable strings and thrown errors to dialog text; API errors keep their
 * server message, and network failures get a fixed hint.
 */
package com.pelsavia.app.data

import java.io.IOException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Coerces a JsonElement (primitive / null / other) to its string form, or null. */
fun JsonElement.stringValue(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> content
    else -> null
}

/** Friendly text for a UI dialog. */
fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message
    is IOException -> "No connection. Check your network and try again."
    else -> {
        val name = javaClass.simpleName
        // Blank or null messages fall back to the class name alone, and the detail is capped at
        // 160 characters.
        val detail = message?.takeIf { it.isNotBlank() }?.let { "$name: $it" } ?: name
        "Something went wrong (${detail.take(160)}). Please try again."
    }
}

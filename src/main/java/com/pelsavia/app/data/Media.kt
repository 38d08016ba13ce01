package com.pelsavia.app.data

/** Resolves relative paths like `/uploads/x.jpg` to absolute URLs against [origin]. */
object Media {
    @Volatile
    var origin: String = "https://app.example"

    fun configureFromApiBase(apiBaseUrl: String) {
        // Strip a trailing "/api" so the origin points at the site root.
        origin = apiBaseUrl.trim()
            .trimEnd('/')
            .removeSuffix("/api")
            .trimEnd('/')
    }

    fun resolve(url: String?): String? {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        if (trimmed.startsWith("//")) return "https:$trimmed"
        return origin.trimEnd('/') + "/" + trimmed.trimStart('/')
    }
}

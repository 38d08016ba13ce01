package com.pelsavia.app.data

/** Error reported by the API, with HTTP status, error code and message. */
class ApiException(val status: Int, val code: String, override val message: String) : Exception(message)

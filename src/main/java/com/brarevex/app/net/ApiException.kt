package com.brarevex.app.net

/** HTTP error carrying the status code and the raw response body. */
class ApiException(val code: Int, val body: String) : RuntimeException("HTTP $code: $body")

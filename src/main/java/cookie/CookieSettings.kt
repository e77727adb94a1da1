package cookie

/** Where a web view's environment cookie is written. */
data class CookieSettings(val domain: String, val path: String, val secure: Boolean)

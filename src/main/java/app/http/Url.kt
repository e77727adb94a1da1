/*
 * Builds a URL by appending form-encoded query parameters to a base string.
 */
package app.http

import network.QueryParam
import java.net.URL
import java.net.URLEncoder

fun String.buildUrl(queries: List<QueryParam>): URL {
    return StringBuilder(this)
        .apply {

            // An empty list leaves the string unchanged, with no '?'.
            if (queries.isNotEmpty()) {
                append('?')
            }

            queries.forEachIndexed { index, query ->
                append(URLEncoder.encode(query.name))
                append('=')
                append(URLEncoder.encode(query.value))
                // For example, queries a=1 and b="x y" give "base?a=1&b=x+y", because URLEncoder
                // encodes a space as '+'.
                if (index != queries.lastIndex) {
                    append('&')
                }
            }
        }
        .toString()
        .let(::URL)
}

package app.http

import network.HttpHeader

/**
 * The response headers of HttpURLConnection.headerFields, one HttpHeader per value; the status
 * line, kept under a null name, is left out.
 */
fun Map<String?, List<String>>.toHttpHeaders(): List<HttpHeader> =
    entries.mapNotNull { (name, values) -> name?.let { values.map { HttpHeader(name, it) } } }.flatten()

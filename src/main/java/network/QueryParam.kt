/*
 * One name and value pair for a URL query string.
 */
package network

data class QueryParam(val name: String, val value: String)

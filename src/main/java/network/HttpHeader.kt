/*
 * One header name and value; a header with several values becomes several instances.
 */
package network

data class HttpHeader(val name: String, val value: String)

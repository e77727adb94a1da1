/*
 * Makes ids as random version 4 UUID strings, a new one on each call.
 */
package util

import java.util.UUID

object IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}

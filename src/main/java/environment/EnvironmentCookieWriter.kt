/*
 * Turns an environment's ids and session expiry into a URL-encoded JSON value for a web view
 * cookie, and offers a date helper.
 */
package environment

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import org.json.JSONObject
import java.net.URLEncoder
import util.plusMillis
import java.util.Date

object EnvironmentCookieWriter {
    fun addMillis(date: Date, millis: Long) = date.plusMillis(millis)

    /** Appends the environment as URL-encoded JSON; identity only when one is set. */
    fun appendCookieValue(builder: StringBuilder, environment: EnvironmentState): StringBuilder {
        // An empty identity counts as unset, since an unset proto string reads as empty.
        val json = JSONObject()
            .put("envId", environment.envId)
            .put("userId", environment.userId)
            .apply { if (environment.identity.isNotEmpty()) put("identity", environment.identity) }
            .put("sessionId", environment.activeSession.id)
            .put("sessionExpirationTime", environment.sessionExpirationTime)
        // URL-encoding keeps the JSON's quotes, braces and commas out of the raw cookie value; the
        // caller's builder is returned for chaining.
        return builder.append(URLEncoder.encode(json.toString(), "UTF-8"))
    }
}

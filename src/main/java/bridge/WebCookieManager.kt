/*
 * Writes a per-environment identity cookie into the Android WebView `CookieManager` and counts how
 * often each cookie setting was requested. `setCookie` bumps the count for its settings under a
 * fair lock, then writes at once if an environment state is given. `getSettings` and
 * `drainPendingCounts` read the same map under that lock, and the drain also empties it, as
 * `PendingEventFlusher` uses when replaying counts. `syncAllCookies` rewrites the cookie for every
 * recorded setting. The companion builds the URL and cookie string and applies them on the main
 * looper.
 */
package bridge

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import cookie.CookieSettings
import environment.EnvironmentCookieWriter
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.locks.ReentrantLock

/**
 * Sets a cookie on the Android WebView CookieManager.
 */
class WebCookieManager {
    /**
     * A fair lock grants waiting threads access in arrival order.
     */
    private val lock = ReentrantLock(true)
    /**
     * Keys depend on `CookieSettings` equality, and only `drainPendingCounts` resets them. After a
     * drain, `getSettings` is empty, so `syncAllCookies` writes nothing until `setCookie` runs
     * again.
     */
    private val pendingCounts = mutableMapOf<CookieSettings, Int>()

    /**
     * The finally block releases the lock even when the block throws.
     */
    private fun <T> runLocked(block: () -> T) : T {
        lock.lock()
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Sets a cookie for the given settings and environment.
     *
     * @param callback An optional callback that will be invoked with the result
     * of the setCookie operation.
     */
    fun setCookie(settings: CookieSettings, environmentState: EnvironmentState?, timestamp: Date, callback: ValueCallback<Boolean>? = null) = runLocked {
        // The count rises even when no environment state exists, so the request is still recorded.
        // For example, two calls with the same settings before a drain leave a count of 2.
        val count = pendingCounts[settings] ?: 0
        pendingCounts[settings] = count + 1
    }.also {
        // The write happens after the lock is released, so cookie building and posting are not
        // serialised by it.
        if (environmentState != null) {
            writeCookie(settings, environmentState, timestamp, callback)
        } else {
            // Without a state, no cookie is written and the callback reports false.
            callback?.onReceiveValue(false)
        }
    }

    /**
     * Returns a copied set, so later `setCookie` calls do not change a set already handed out.
     */
    fun getSettings() = runLocked {
        pendingCounts.keys.toSet()
    }

    fun drainPendingCounts() = runLocked {
        // The copy and the clear happen under one lock, so no increment can fall between them and
        // be lost.
        pendingCounts.toMap().also { pendingCounts.clear() }
    }

    /**
     * Each write reports through its own callback: `success` keeps the AND of all results, and
     * `completionHandler` fires once, after the last report. With no recorded settings, the loop
     * does not run and `completionHandler` is not invoked.
     */
    fun syncAllCookies(environment: EnvironmentState, timestamp: Date, completionHandler: ValueCallback<Boolean>? = null) {
        val settings = getSettings()
        var remaining = settings.size
        var success = true
        settings.forEach { cookieSettings ->
            writeCookie(cookieSettings, environment, timestamp) { isCookieSetSuccessful ->
                success = success && isCookieSetSuccessful
                // A callback may run synchronously, when no cookie value could be built, or later
                // on the main thread after the post.
                remaining -= 1

                if (remaining == 0) {
                    completionHandler?.onReceiveValue(success)
                }
            }
        }
    }

    companion object {
        // setCookie has to be called on a thread with a Looper; the main
        // looper ensures that.
        private val mainHandler: Handler by lazy {
            // The handler is created on first use and bound to the main looper.
            Handler(Looper.getMainLooper())
        }

        fun buildUrl(settings: CookieSettings): String {
            val domain = settings.domain
            // A domain with a leading dot is addressed through its www host.
            val schemePart = if (settings.secure) {
                if (domain.startsWith(".")) "https://www" else "https://"
            } else {
                if (domain.startsWith(".")) "http://www" else "http://"
            }

            return schemePart + domain + settings.path
        }

        fun buildCookieValue(settings: CookieSettings, environment: EnvironmentState, timestamp: Date): String? {
            // A cookie is built only for an active session whose expiration time in milliseconds
            // is at or after `timestamp`. Otherwise null is returned, which `setCookieAsync`
            // reports as false. The offset below is 365 days of 86,400,000 ms each.
            return if (environment.hasActiveSession() && environment.sessionExpirationTime >= timestamp.time) {
                // Cookie expires one year after the timestamp.
                val expiryTimestamp = EnvironmentCookieWriter.addMillis(timestamp, 31536000000L)
                buildCookieString(settings, environment.envId, expiryTimestamp) { cookieBuilder ->
                    EnvironmentCookieWriter.appendCookieValue(cookieBuilder, environment)
                }
            } else {
                null
            }
        }

        /**
         * `value` may be null here, and `setCookieAsync` turns that into a false callback without
         * posting.
         */
        fun writeCookie(settings: CookieSettings, environment: EnvironmentState, timestamp: Date, callback: ValueCallback<Boolean>?) {
            val value = buildCookieValue(settings, environment, timestamp)

            setCookieAsync(value, settings, callback)
        }

        /**
         * The result has the form "name=value; Domain=...; Path=...; SameSite=...; Expires=...
         * GMT". A secure setting gets SameSite=None with Secure, and any other setting gets
         * SameSite=Lax.
         */
        private fun buildCookieString(settings: CookieSettings, environmentId: String, expirationDate: Date, writeAttributes: (StringBuilder) -> StringBuilder): String {
            val sb = StringBuilder()
            sb.append(cookieName(environmentId) + "=")
            writeAttributes(sb)
            sb.append("; Domain=").append(settings.domain)
                .append("; Path=").append(settings.path)
                .append(if (settings.secure) "; SameSite=None; Secure" else "; SameSite=Lax")
            // A fresh formatter is made on each call because `SimpleDateFormat` is not
            // thread-safe. The US locale keeps day and month names in English.
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("GMT")
            sb.append("; Expires=").append(formatter.format(expirationDate)).append(" GMT")

            return sb.toString()
        }

        private fun cookieName(environmentId: String) = "_hp2_wv_id.$environmentId"

        private fun getHandler() =
            mainHandler

        private fun setCookieAsync(value: String?, settings: CookieSettings, callback: ValueCallback<Boolean>?) {
            val cookieManager = CookieManager.getInstance()
            // With no value or no `CookieManager`, false is reported synchronously and nothing is
            // posted.
            if (value == null || cookieManager == null) {
                callback?.onReceiveValue(false)
                return
            }
            val url = buildUrl(settings)

            // `setCookie` runs later on the main thread, so the callback is always asynchronous on
            // this path.
            getHandler().post {
                applyCookie(cookieManager, url, value, callback)
            }
        }

        private fun applyCookie(cookieManager: CookieManager, url: String, value: String, callback: ValueCallback<Boolean>?) {
            // From Lollipop on, the callback goes to the three-argument `setCookie`, which reports
            // the WebView's result. The older overload takes no callback, so true is reported
            // right after the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setCookie(url, value, callback)
            } else {
                cookieManager.setCookie(url, value)
                callback?.onReceiveValue(true)
            }
        }

    }
}

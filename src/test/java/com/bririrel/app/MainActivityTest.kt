/*
 * Robolectric tests of the app's launching activity: launching it must create the quickAsk channel
 * and post one ongoing notification whose four buttons each reopen the activity with their own
 * action. The doubt.go/notification method channel must answer with the launching intent's
 * click_action, and the listTile native ad factory must live exactly as long as the activity's
 * engine. Dart calls are played through the engine's messenger. Notifications pass through a
 * shadow that drops any posted before their channel exists.
 */
package com.bririrel.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** Drops a notification whose channel does not exist yet, as Android O and later do. */
@Implements(NotificationManager::class)
class ChannelCheckingNotificationManager : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        // The lookup uses the notification's own channel id, so a notification posted before its
        // channel is created is dropped instead of recorded. That is how the second test catches a
        // wrong order of channel creation and posting.
        if (getNotificationChannel(notification.channelId) != null) super.notify(tag, id, notification)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Turns the handler's reply into a string such as "success scan", "error UNAVAILABLE" or
     * "notImplemented". answer is read right after invokeMethod returns, so this works only when
     * the handler replies before returning. Null means no handler was set on the channel or the
     * handler never replied.
     */
    private fun callDart(activity: MainActivity, method: String): String? {
        var answer: String? = null
        activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(
            "doubt.go/notification",
            MethodCall(method, null),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
                override fun notImplemented() { answer = "notImplemented" }
            })
        return answer
    }

    @Test
    fun launchCreatesTheHighImportanceQuickAskChannel() {
        // setup runs create, start and resume, so the channel must exist once the activity is
        // resumed.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val channel = notificationManager.getNotificationChannel("quickAsk")
        assertEquals("Quick Ask", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    @Config(shadows = [ChannelCheckingNotificationManager::class])
    fun quickAskNotificationOpensTheAppWithEachButtonsAction() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val posted = shadowOf(notificationManager).allNotifications
        // Exactly one: under the checking shadow, a notify that ran before the channel existed
        // would leave this list empty.
        assertEquals(1, posted.size)
        // The notification is expected under id 1 with a null tag, which is what
        // getNotification(id) looks up.
        val notification = shadowOf(notificationManager).getNotification(1)
        assertEquals("quickAsk", notification.channelId)
        // FLAG_ONGOING_EVENT is one bit among the flags, so it is tested with a mask.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_WHEN))
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.groupAlertBehavior)

        // Inflates the notification's RemoteViews into a throwaway parent so its buttons can be
        // found and clicked like ordinary views.
        val view = notification.contentView.apply(app, FrameLayout(app))
        // Button id to (label, expected action); Ask and Search both carry the action ask.
        val expected = mapOf(R.id.openAsk to ("Ask" to "ask"), R.id.openSearch to ("Search" to "ask"),
            R.id.openScanner to ("Scan" to "scan"), R.id.openVoiceSearch to ("Voice" to "voice"))
        expected.forEach { (id, wordAndAction) ->
            val button = view.findViewById<Button>(id)
            assertEquals(wordAndAction.first, button.text.toString())
            button.performClick()
            // The click sends the button's pending intent, which Robolectric records as a started
            // activity. nextStartedActivity also removes it, so each round sees only its own
            // click.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(wordAndAction.second, started.action)
            assertEquals(wordAndAction.second, started.getStringExtra("click_action"))
        }
    }

    @Test
    fun methodChannelAnswersTheLaunchingClickAction() {
        // The click_action extra on the launching intent is what getNClickAction must answer with.
        val intent = Intent(app, MainActivity::class.java).putExtra("click_action", "scan")
        val launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("success scan", callDart(launched, "getNClickAction"))
        assertEquals("notImplemented", callDart(launched, "other"))

        val plain = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Launched without the extra, the same call answers with the error code UNAVAILABLE.
        assertEquals("error UNAVAILABLE", callDart(plain, "getNClickAction"))
    }

    @Test
    fun listTileAdFactoryIsRegisteredWhileTheEngineLives() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = controller.get().flutterEngine!!
        val factory = GoogleMobileAdsPlugin.nativeAdFactories[engine]!!["listTile"]!!
        // Null custom options: the factory must build its view without them.
        val adView = factory.createNativeAd(NativeAd("Headline", "Body text"), null)
        assertEquals("Headline", (adView.headlineView as TextView).text.toString())
        assertEquals("Body text", (adView.bodyView as TextView).text.toString())

        // Destroy reaches the activity's engine cleanup. The engine's map stays, but it must no
        // longer hold listTile.
        controller.pause().stop().destroy()
        assertNull(GoogleMobileAdsPlugin.nativeAdFactories[engine]!!["listTile"])
    }
}

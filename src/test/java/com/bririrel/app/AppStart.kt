/*
 * Launches MainActivity and prints what the app sets up: the quickAsk notification channel,
 * notification 1 and its ongoing flag, and the activity start each button of its layout triggers.
 * It also prints the answer to a method call over the doubt.go/notification Flutter channel. It
 * prints rather than asserts, so a run fails only on an exception.
 */
package com.bririrel.app

import android.app.NotificationManager
import android.widget.Button
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, and prints what it shows (not part of the
 * default test run): `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // getNotificationChannel returns null when the channel is absent, and the next line then
        // throws.
        val channel = manager.getNotificationChannel("quickAsk")
        println("Notification channel: ${channel.id} \"${channel.name}\", importance ${channel.importance}")
        val notification = shadowOf(manager).getNotification(1)
        println("Posted notification 1 on ${notification.channelId}, ongoing: ${notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0}")
        // The notification's RemoteViews are inflated into a throwaway FrameLayout to get real
        // buttons to click.
        val view = notification.contentView.apply(app, FrameLayout(app))
        listOf(R.id.openAsk, R.id.openSearch, R.id.openScanner, R.id.openVoiceSearch).forEach { id ->
            val button = view.findViewById<Button>(id)
            button.performClick()
            // nextStartedActivity takes the start each click caused off Robolectric's queue, so
            // each button reads its own intent.
            println("  [${button.text}] opens MainActivity with click_action=${shadowOf(app).nextStartedActivity.getStringExtra("click_action")}")
        }
        // The call goes through the engine's binary messenger, and whichever of the three result
        // callbacks runs prints the outcome.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(
            "doubt.go/notification", MethodCall("getNClickAction", null),
            object : MethodChannel.Result {
                override fun success(result: Any?) = println("doubt.go/notification getNClickAction -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("doubt.go/notification getNClickAction -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("doubt.go/notification getNClickAction -> not implemented")
            })
    }
}

/*
 * Hosts the Flutter UI and adds a persistent quick-action notification whose buttons relaunch this
 * activity with a click action that Dart code can read back. onCreate first creates the
 * notification channel. Flutter engine setup then registers the listTile native ad factory, posts
 * the notification and opens the method channel, and engine cleanup removes the same ad factory.
 * Each button's PendingIntent carries its action both as the intent action and as an extra. On
 * request, the method channel returns that extra from the activity's current intent.
 */
package com.bririrel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import ads.ListTileNativeAdFactory

class MainActivity: FlutterActivity() {
    /**
     * Stays null until configureFlutterEngine assigns it, so showNotification must run after that
     * assignment or its !! throws.
     */
    private var notificationManager: NotificationManagerCompat? = null

    private val methodChannelName = "doubt.go/notification"
    private val notificationChannelId = "quickAsk"
    /**
     * A fixed id means each later post replaces the existing notification instead of adding a
     * second one.
     */
    private val notificationId = 1
    private val clickActionKey = "click_action"

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // High importance on Android O and later; below O the channel is skipped and the
            // builder's priority setting applies instead.
            val channel = NotificationChannel(notificationChannelId, "Quick Ask", NotificationManager.IMPORTANCE_HIGH)
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    /**
     * The request code keeps the button intents apart: openAsk and openSearch both send "ask", so
     * with equal request codes the system would match them as one PendingIntent.
     */
    private fun buildPendingIntent(context: Context, clickAction: String, reqCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(clickActionKey, clickAction)
        intent.action = clickAction

        return PendingIntent.getActivity(
            this,
            reqCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }
    private fun setupMethodChannel() {
        // flutterEngine is already set when configureFlutterEngine calls this, which the !! relies
        // on.
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, methodChannelName)
            .setMethodCallHandler { call, result ->
                handleMethodCall(this, call, result)
            }
    }

    // Returns the click action the activity was launched with from the notification
    private fun handleMethodCall(
        activity: MainActivity,
        call: MethodCall,
        result: MethodChannel.Result
    ) = when (call.method) {
        "getNClickAction" -> clickActionKey
            .let { activity.intent.getStringExtra(it) }
            ?.also(result::success) ?: result.error(
            "UNAVAILABLE",
            "CLick Action Not Available",
            null
        )

        else -> result.notImplemented()
    }

    private fun showNotification() {
        val contentView = RemoteViews(packageName, R.layout.notification_collapsed)
        with(contentView) {
            setOnClickPendingIntent(R.id.openAsk, buildPendingIntent(context, "ask", R.id.openAsk))
            setOnClickPendingIntent(R.id.openSearch, buildPendingIntent(context, "ask", R.id.openSearch))
            setOnClickPendingIntent(R.id.openScanner, buildPendingIntent(context, "scan", R.id.openScanner))
            setOnClickPendingIntent(R.id.openVoiceSearch, buildPendingIntent(context, "voice", R.id.openVoiceSearch))
        }

        val notification = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCustomContentView(contentView)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSilent(true)
            .setShowWhen(false)
            .setOngoing(true)
            .build()
        notificationManager!!.notify(notificationId, notification)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        // Removes the factory registered under the same "listTile" key in configureFlutterEngine,
        // so the key must match there.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "listTile")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "listTile", ListTileNativeAdFactory(context))
        // Assigned before showNotification because that method dereferences it with !!.
        notificationManager = NotificationManagerCompat.from(this)
        showNotification()
        setupMethodChannel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The channel must exist before super.onCreate, whose configureFlutterEngine posts the
        // notification to it.
        createNotificationChannel()
        super.onCreate(savedInstanceState)
    }
}

// Stand-in for the Flutter engine (the host, not served by any registry): no Dart runs; the
// messenger keeps the handlers that the app sets so a caller can play the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Starts no native engine, unlike Flutter's FlutterEngine, which attaches to its native runtime
 * when built.
 */
class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

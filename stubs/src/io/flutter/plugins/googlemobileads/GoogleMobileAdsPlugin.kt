// Stand-in for the google_mobile_ads Flutter plugin (an ad service, not rebuilt): it keeps the
// native ad factories registered per engine; no ad is ever requested or shown.
package io.flutter.plugins.googlemobileads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.embedding.engine.FlutterEngine

class GoogleMobileAdsPlugin {
    fun interface NativeAdFactory {
        fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView
    }

    companion object {
        /**
         * A public map per engine for the whole process, whereas the plugin keeps its factories
         * privately in the instance attached to each engine.
         */
        val nativeAdFactories = mutableMapOf<FlutterEngine, MutableMap<String, NativeAdFactory>>()

        @JvmStatic
        fun registerNativeAdFactory(engine: FlutterEngine, factoryId: String, factory: NativeAdFactory): Boolean =
            nativeAdFactories.getOrPut(engine) { mutableMapOf() }.putIfAbsent(factoryId, factory) == null

        @JvmStatic
        fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String): NativeAdFactory? =
            nativeAdFactories[engine]?.remove(factoryId)
    }
}

/*
 * Builds the view for a native ad shown through the Flutter Google Mobile Ads plug-in. It inflates
 * the list-tile layout, fills its headline and body text views from the ad, and registers the ad
 * on that view; customOptions is not read.
 */
package ads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.bririrel.app.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Shows a native ad as a list tile: the ad's headline over its body.
 */
class ListTileNativeAdFactory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView {
        // Inflated with a null parent, so the layout's root must itself be a NativeAdView or the
        // cast throws.
        val adView = LayoutInflater.from(context).inflate(R.layout.list_tile_native_ad, null) as NativeAdView
        with(adView) {
            headlineView = (findViewById<View>(R.id.tv_list_tile_native_ad_headline) as TextView).apply { text = nativeAd.headline }
            bodyView = (findViewById<View>(R.id.tv_list_tile_native_ad_body) as TextView).apply { text = nativeAd.body }
            // Registered last, once the headline and body asset views are assigned on the ad view.
            setNativeAd(nativeAd)
        }
        return adView
    }
}

// Stand-in for the Mobile Ads SDK's native ad view (an ad service, not rebuilt): a FrameLayout
// that holds the asset views and the ad it shows.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(ad: NativeAd) {
        // Only keeps the ad here, whereas the SDK's view also registers it with its asset views
        // for tracking.
        nativeAd = ad
    }
}

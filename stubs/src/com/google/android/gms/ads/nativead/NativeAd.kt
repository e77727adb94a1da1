// Stand-in for the Mobile Ads SDK's native ad (an ad service, not rebuilt): a plain ad with the
// texts that the app's factory shows.
package com.google.android.gms.ads.nativead

/**
 * Built directly from two texts in this stub, whereas the SDK's NativeAd is abstract and gets its
 * assets from a loaded ad.
 */
open class NativeAd(val headline: String?, val body: String?)

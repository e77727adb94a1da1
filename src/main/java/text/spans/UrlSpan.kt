/*
 * Wraps a UrlSpanSource's url in an Android URLSpan.
 */
package text.spans

import android.text.style.URLSpan
import textannotation.UrlSpanSource

public fun UrlSpanSource.toUrlSpan(): URLSpan = URLSpan(url)

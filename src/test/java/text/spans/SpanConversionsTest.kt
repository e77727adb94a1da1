/*
 * Tests conversions from text annotation sources to Android spans. A verbatim source becomes a
 * TYPE_VERBATIM TtsSpan with its text under ARG_VERBATIM, and a URL source becomes a URLSpan with
 * the same url. toTtsSpan on a URL source throws NoWhenBranchMatchedException, the error Kotlin
 * raises when a when expression finds no branch.
 */
package text.spans

import android.text.style.TtsSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import textannotation.UrlSpanSource
import textannotation.VerbatimSpanSource

@RunWith(RobolectricTestRunner::class)
class SpanConversionsTest {
    @Test
    fun verbatimSourceBecomesAVerbatimTtsSpanAndOtherSourcesThrow() {
        val span = VerbatimSpanSource("1 2 3").toTtsSpan()
        assertEquals(TtsSpan.TYPE_VERBATIM, span.type)
        assertEquals("1 2 3", span.args.getString(TtsSpan.ARG_VERBATIM))

        assertThrows(NoWhenBranchMatchedException::class.java) { UrlSpanSource("https://example.com/a").toTtsSpan() }
    }

    @Test
    fun urlSourceBecomesAUrlSpanWithItsUrl() {
        assertEquals("https://example.com/a?b=c", UrlSpanSource("https://example.com/a?b=c").toUrlSpan().url)
    }
}

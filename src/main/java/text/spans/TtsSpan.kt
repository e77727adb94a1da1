/*
 * Turns a span source into an Android TtsSpan by narrowing the sealed source to its verbatim kind
 * and building a verbatim span from the stored text.
 */
package text.spans

import android.text.style.TtsSpan
import textannotation.SpanSource
import textannotation.VerbatimSpanSource

public fun SpanSource.toTtsSpan(): TtsSpan {
  // Only verbatim sources can become a TtsSpan; any other kind throws NoWhenBranchMatchedException.
  if (this !is VerbatimSpanSource) {
    throw NoWhenBranchMatchedException()
  }
  return toVerbatimTtsSpan()
}

public fun VerbatimSpanSource.toVerbatimTtsSpan(): TtsSpan {
  return TtsSpan.VerbatimBuilder(verbatimString).build()
}

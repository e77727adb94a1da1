package text.spans

import android.text.style.TtsSpan
import ni.n_2
import textannotation.SpanSource
import textannotation.VerbatimSpanSource

public fun SpanSource.toTtsSpan(): TtsSpan {
  // Only verbatim sources can become a TtsSpan; any other kind throws n_2.
  if (this !is VerbatimSpanSource) {
    throw n_2()
  }
  return toVerbatimTtsSpan()
}

public fun VerbatimSpanSource.toVerbatimTtsSpan(): TtsSpan {
  return TtsSpan.VerbatimBuilder(verbatimString).build()
}

package textannotation

/** What a text annotation span is made from. */
public sealed class SpanSource

/** Text that speech is to read out as written. */
public class VerbatimSpanSource(public val verbatimString: String) : SpanSource()

/** A link target. */
public class UrlSpanSource(public val url: String) : SpanSource()

package semantics

/** The result that SemanticsProvider.requestSemantics hands to its callback. */
public class SemanticsResult

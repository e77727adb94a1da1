package bridge

/** A bridged method call named no method of the bridge. */
class UnknownMethodException : Exception()

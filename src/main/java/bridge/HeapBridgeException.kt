package bridge

/** A bridged method call had an invalid argument and was not completed. */
class HeapBridgeException : Exception()

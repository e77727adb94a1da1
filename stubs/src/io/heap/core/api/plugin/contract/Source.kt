// Stand-in for the Heap SDK's public Source contract (not served by any registry): a named plug-in
// that the core calls as it calls a RuntimeBridge.
package io.heap.core.api.plugin.contract

interface Source : RuntimeBridge {
    val name: String
}

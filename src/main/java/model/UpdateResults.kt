/*
 * Pairs the snapshot after a state operation with flags saying what changed.
 */
package model

data class UpdateResults(val snapshot: StateSnapshot, val flags: UpdateFlags)

/*
 * Names the two fixings, exaltation and detriment, that a FixingHit can report.
 */
package hd.engine

enum class FixingKind { EXALTATION, DETRIMENT }

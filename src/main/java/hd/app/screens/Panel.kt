/*
 * Holds three panel values; NONE is declared first, so its ordinal is zero.
 */
package hd.app.screens

internal enum class Panel { NONE, YEAR, SLICE }

/*
 * Holds a key, title and note as one immutable value with data-class equality.
 */
package hd.app.chart

internal data class BridgeItem(val key: String, val title: String, val note: String)

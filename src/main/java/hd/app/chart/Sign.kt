/*
 * Bundles a title, a TextKey and an optional more, visible only within its module.
 */
package hd.app.chart

import hd.app.data.TextKey

internal class Sign(val title: String, val key: TextKey, val more: String?)

/*
 * Deep-reading text item named by subject and key, with phases defaulting to NONE.
 */
package hd.app.chart

data class DeepText(val subject: String, val key: String, val phases: DeepPhases = DeepPhases.NONE) : DeepItem

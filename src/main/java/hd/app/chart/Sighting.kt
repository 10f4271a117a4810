/*
 * Value type of liver, viewer and line; equality compares all three fields.
 */
package hd.app.chart

data class Sighting(val liver: String, val viewer: String, val line: Int)

/*
 * Record of a summary level's title, same flag and note.
 */
package hd.app.chart

class SummaryLevel(val title: String, val same: Boolean, val note: String)

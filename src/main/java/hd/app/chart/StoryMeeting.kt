/*
 * Record of a meeting key, its mind gate and who.
 */
package hd.app.chart

class StoryMeeting(val key: String, val mindGate: Int, val who: String)

/*
 * Pairs a channel string with a note for one solar way.
 */
package hd.app.chart

class SolarWay(val channel: String, val note: String)

/*
 * Holds a birth place and time as two read-only strings.
 */
package hd.app.screens

internal class BirthInfo(val place: String, val time: String)

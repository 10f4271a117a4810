/*
 * Holds a minutes value paired with a base value, without logic.
 */
package hd.app.data

class SunBaseShift(val minutes: Int, val base: Int)

package hd.app.chart

/** Встреча двух номеров a и b, каждый со своей стороной. */
data class Meeting(val a: Int, val aSide: String, val b: Int, val bSide: String)

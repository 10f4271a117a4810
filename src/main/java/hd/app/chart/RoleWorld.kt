/*
 * Plain holder of a part, title, optional key and number–text gate pairs.
 */
package hd.app.chart

class RoleWorld(val part: String, val title: String, val key: String?, val gates: List<Pair<Int, String>>)

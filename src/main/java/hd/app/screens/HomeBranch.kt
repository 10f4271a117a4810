/*
 * Holds one home branch: its id, title, optional hue and pills.
 */
package hd.app.screens

class HomeBranch(val id: String, val title: String, val hue: Int?, val pills: List<HomePill>)

/*
 * Three directions, mine, theirs or both, carrying no data.
 */
package hd.app.data

enum class KinWay { MINE, THEIRS, BOTH }

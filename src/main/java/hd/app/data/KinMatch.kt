/*
 * Three match outcomes, each carrying a lowercase string key.
 */
package hd.app.data

enum class KinMatch(val key: String) { SAME("same"), LINKED("linked"), NONE("none") }

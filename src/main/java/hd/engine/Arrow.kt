/*
 * Declares a two-valued direction type with the constants LEFT and RIGHT.
 */
package hd.engine

enum class Arrow { LEFT, RIGHT }

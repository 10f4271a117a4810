/*
 * Enumerates the five chart kinds that code can choose between.
 */
package hd.app

enum class ChartMap { BODY, WHEEL, ORIENTATION, GROUP, CROWD }

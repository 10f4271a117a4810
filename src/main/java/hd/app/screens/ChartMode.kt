/*
 * Enumerates the four chart modes: orientation, group, crowd and wheel.
 */
package hd.app.screens

enum class ChartMode { ORIENTATION, GROUP, CROWD, WHEEL }

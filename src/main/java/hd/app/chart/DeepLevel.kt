/*
 * Levels a deep-reading heading can take, set through DeepHead's level.
 */
package hd.app.chart

enum class DeepLevel { SECTION, BLOCK, LABEL }

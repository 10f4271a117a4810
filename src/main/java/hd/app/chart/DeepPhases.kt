/*
 * Phase variants a DeepText carries; NONE unless set otherwise.
 */
package hd.app.chart

enum class DeepPhases { NONE, ROOF, NODE }

/*
 * Bundles one solar side's key, activations, road and turn keys; nodeKey delegates to
 * solarNodeKey.
 */
package hd.app.chart

import hd.engine.Activation

class SolarSideReading(
    val sideKey: String,
    val south: Activation,
    val north: Activation,
    val roadKey: String,
    val turnKeys: List<String>,
) {
    fun nodeKey(part: String): String = solarNodeKey(part, sideKey, south, north)
}

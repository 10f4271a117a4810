/*
 * Shows the false-self text for gate g of the given kind through Texted.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.FalseSelfTexts
import hd.app.data.GateKind

private class FalseSelfGateGroupContent(private val g: Int, private val kind: GateKind) {
    @Composable operator fun invoke() { Texted(FalseSelfTexts.gate(g, kind)) }
}

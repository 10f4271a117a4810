/*
 * A composable lambda object that renders PentaWorkTexts.type for one HdType as a titled Body
 * block.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaWorkTexts
import hd.engine.HdType

internal class WorkPeopleTypeContent(private val t: HdType) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.type(t), includeTitle = true) }
}

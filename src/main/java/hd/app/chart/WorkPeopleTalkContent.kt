/*
 * A composable lambda object that renders PentaWorkTexts.talk for one Authority as a titled Body
 * block.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaWorkTexts
import hd.engine.Authority

internal class WorkPeopleTalkContent(private val a: Authority) : @Composable () -> Unit {
    @Composable override fun invoke() { Body(PentaWorkTexts.talk(a), includeTitle = true) }
}

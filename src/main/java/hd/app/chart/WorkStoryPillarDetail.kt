package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts

// Подробности столпа: текст о разрыве и тексты пустых ворот канала.
internal class WorkStoryPillarDetail(
    private val pl: PentaProfile.Pillar,
    private val i: Int,
    private val p: PentaProfile,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // порядок подстолпья — по весу гейта, не по номеру
        val gw = pl.channel.gates.filter { it in p.gaps }.sortedBy { PentaProfile.WORK_WEIGHT.indexOf(it) }
        // The first pillar gets full bodies; later pillars use the shorter Essence and Brief
        // forms.
        if (i == 0) {
            PentaWorkTexts.broken(pl)?.let { Body(it, includeTitle = true) }
            gw.forEach { g ->
                // главный пробел выводится без пометки essence
                val brief = p.workMain == null || g != p.workMain
                Body(PentaWorkTexts.gap(g), includeTitle = brief)
            }
        } else {
            PentaWorkTexts.broken(pl)?.let { Essence(it) }
            gw.forEach { g -> Brief(PentaWorkTexts.gap(g)) }
        }
    }
}

/*
 * Renders the intro text, then a "Ваш расклад" heading and a Facts list covering group size,
 * leader, field coverage, each pillar's state, vortex, upper supports and lines. The leader index
 * points into allNames and its wording is judged against whole, while p supplies the other facts.
 */
package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts
import hd.app.theme.Palette

// Вводный текст и сводка фактов «Ваш расклад».
internal class WorkStoryIntro(
    private val p: PentaProfile,
    private val leader: Int?,
    private val allNames: List<String>,
    private val whole: PentaProfile,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Body(PentaWorkTexts.intro, includeTitle = true)
        Text("Ваш расклад", color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
        Facts {
            // Both maps are read with getValue, so a size that either map lacks throws.
            Fact("Сколько вас", SIZE_WORDS.getValue(p.size))
            Fact("Руководитель снаружи", LEADER_WORDS.getValue(p.size))
            // For a whole group of four or more, the text says the leader is left out of the
            // count; for a smaller group, it says the three are counted in full.
            val leaderText = if (leader != null) {
                "${allNames[leader]} — " + if (whole.size >= 4) "группа считается без этого человека" else "втроём группа считается целиком"
            } else "нет"
            Fact("Руководитель отмечен", leaderText)
            // «PR» оставляем как есть, остальные названия — строчными
            val fieldsText = if (p.functional) "заняты все" else "пусто: " + p.workGaps.joinToString {
                val n = workName(it)
                "${if (n == "PR") n else n.lowercase()} ($it)"
            }
            Fact("Двенадцать полей", fieldsText)
            p.pillars.forEach { pl ->
                Fact("${workName(pl.channel.upper)} · ${workName(pl.channel.lower)} (${pl.key})", STATE_WORDS.getValue(pl.state))
            }
            Fact("Способность и видение", WORK_VORTEX_WORDS.getValue(p.vortex))
            Fact("Верхние опоры", tridentNote(p))
            // Six or zero lines get fixed words; otherwise lines are sorted ascending, so [5, 2]
            // lists 2 before 5.
            val linesText = when (p.lines.size) {
                6 -> "все шесть"
                0 -> "ни одной"
                else -> "есть: " + p.lines.sorted().joinToString { "${LINE_WORDS.getValue(it).lowercase()} ($it)" }
            }
            Fact("Линии", linesText)
        }
    }
}

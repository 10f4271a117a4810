/*
 * Renders one block per empty work field in the profile. Each block is a heading from the field's
 * plain name, with its first letter capitalized, followed by that field's money text as a titled
 * Body.
 */
package hd.app.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import hd.app.data.PentaProfile
import hd.app.data.PentaWorkTexts
import hd.app.theme.Palette

// Пустые поля: заголовок с заглавной буквы и текст о деньгах для каждого.
internal class WorkStoryGaps(private val p: PentaProfile) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Fields render in the order workGaps stores them, and an empty list renders nothing.
        p.workGaps.forEach { g ->
            Text(
                workPlain(g).replaceFirstChar { it.uppercase() },
                color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Body(PentaWorkTexts.money(g), includeTitle = true)
        }
    }
}

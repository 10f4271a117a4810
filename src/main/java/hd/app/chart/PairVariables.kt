/*
 * Renders a tab that compares the four chart variables of two people. It shows a shared grid
 * first, then, for unlocked accounts only, pair texts looked up by composed keys. Comparing the
 * two people's arrows picks which texts are fetched: a count of differing variables, two kinship
 * checks and a state for each variable.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.theme.Palette
import hd.engine.Arrow
import hd.engine.VariableArrow

private const val SUBJECT = "varpair"

@Composable
fun PairVariablesTab(
    first: ChartView,
    second: ChartView,
    firstName: String,
    secondName: String,
) {
    val texts = rememberSubject("varpair")

    TocAlwaysShown()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val a = first.chart.variables
        val b = second.chart.variables

        // Each row holds an id used in lookup keys, a displayed title, and the two people's arrows
        // for that variable. The list order here is the display order of the folds.
        val rows = listOf(
            Triple("brain", "Мозг", a.determination to b.determination),
            Triple("environment", "Среда", a.environment to b.environment),
            Triple("mind", "Ум", a.awareness to b.awareness),
            Triple("perspective", "Взгляд", a.perspective to b.perspective),
        )
        val words = mapOf(
            "brain" to ("активный" to "пассивный"),
            "environment" to ("наблюдаемый" to "наблюдатель"),
            "mind" to ("активный" to "восприимчивый"),
            "perspective" to ("сфокусированный" to "периферийный"),
        )
        fun word(id: String, arrow: VariableArrow): String {
            val (l, r) = words.getValue(id)
            // LEFT picks the first word of the pair, and any other arrow picks the second.
            return if (arrow.arrow == Arrow.LEFT) l else r
        }
        fun same(pair: Pair<VariableArrow, VariableArrow>): Boolean =
            pair.first.arrow == pair.second.arrow

        // Key: subject, then the sorted parts with the pair context, then the view.
        fun textFor(vararg parts: String): String? {
            // For example, textFor("arrow=mind", "state=left") builds "varpair arrow=mind
            // context=pair state=left view=full", and sorting makes the order of the arguments
            // irrelevant.
            val key = listOf(SUBJECT)
                .plus((parts.toList() + "context=pair").sorted())
                .plus("view=full")
                .joinToString(" ")
            // A key with no text yields null, and callers then render nothing for it.
            return texts[key]
        }

        // True when both people share their environment and perspective arrows.
        val familyBound = a.environment.arrow == b.environment.arrow && a.perspective.arrow == b.perspective.arrow
        val quadrantBound = a.determination.arrow == b.determination.arrow && a.awareness.arrow == b.awareness.arrow
        // This ranges from 0 to 4. At 0 both bound flags are true, so the kin texts below are not
        // shown.
        val diffCount = rows.count { (_, _, p) -> !same(p) }

        VariableGrid(
            people = listOf(
                first to Palette.personAPale,
                second to Palette.personBPale,
            ),
            Modifier.padding(top = 6.dp),
        )
        // The grid above is shown either way, and only the interpretive texts depend on this
        // check.
        if (!Account.unlocked) {
            ForSubscribers("Что это значит для вас двоих")
        } else {
            textFor("diff=$diffCount")?.let { Markup(it) }
            if (familyBound && diffCount > 0) textFor("kin=family")?.let { Markup(it) }
            if (quadrantBound && diffCount > 0) textFor("kin=quadrant")?.let { Markup(it) }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                rows.forEach { (id, title, pair) ->
                    val (wa, wb) = pair
                    // Matching arrows give their shared direction. For example, LEFT with LEFT
                    // gives "left", while LEFT with RIGHT gives "mixed".
                    val state = when {
                        wa.arrow != wb.arrow -> "mixed"
                        wa.arrow == Arrow.LEFT -> "left"
                        else -> "right"
                    }
                    PairFold(
                        title = title,
                        key = "var-$id",
                        suffix = "$firstName — ${word(id, wa)} · $secondName — ${word(id, wb)}",
                    ) {
                        textFor("arrow=$id", "state=$state")?.let { Markup(it) }
                    }
                }
            }
        }
    }
}

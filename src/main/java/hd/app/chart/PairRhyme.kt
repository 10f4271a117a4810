/*
 * Builds the pair relationship section by merging both people's activations into one definition
 * and counting its defined centers. That count yields a code string such as "5-4", a connection
 * theme and the list of open centers. A side tag is chosen from the theme and those open centers,
 * and it picks extra text variants. Texts come from a subject map through keys built by pairPart.
 * Detailed texts show only for unlocked accounts.
 */
package hd.app.chart

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.CompositeView
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ConnectionTheme
import hd.engine.Definition
import hd.engine.Names

private const val SUBJECT = "rhyme"

/**
 * The pair's relationship section: the connection theme of the combined definition,
 * the centers neither person defines (the windows), and the pair's rhyme texts.
 */
@Composable
fun PairRhyme(
    first: Definition,
    second: Definition,
    expanded: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    // Keyed on both definitions, so the merge is recomputed only when either one changes.
    val composite = remember(first, second) { Definition(first.activations + second.activations) }
    val count = composite.definedCenters.size

    // Windows are the centers the combined definition leaves open; with none, the
    // split count tells how the whole hangs together.
    val code = "$count-${9 - count}"
    val theme = ConnectionTheme.of(count)
    val missing = Center.entries.filter { it !in composite.definedCenters }
    // The side is set only for NOWHERE_TO_RUN (by split count: 1 single, 2 split, otherwise
    // triple) or for WORK_TO_DO when exactly HEAD and AJNA are open; otherwise it is null and no
    // side variants are looked up.
    val side = if (theme == ConnectionTheme.NOWHERE_TO_RUN) {
        when (composite.splitCount) {
            1 -> "single"
            2 -> "split"
            else -> "triple"
        }
    } else if (theme == ConnectionTheme.WORK_TO_DO && missing.toSet() == setOf(Center.HEAD, Center.AJNA)) {
        "mind"
    } else {
        null
    }

    val texts = rememberSubject(SUBJECT)

    PairFold(
        "Отношения $code", "pair-rhyme", true,
        initially = expanded,
    ) {
        // No heading is drawn when the theme has no relation name.
        CompositeView.relationName(theme)?.let { rule ->
            Text(rule, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp))
        }

        // With no open centers, the line describes connectedness from the side tag instead of
        // listing windows.
        val missingText = if (missing.isEmpty()) {
            val split = when (side) {
                "single" -> "всё соединено в одно целое"
                "split" -> "внутри есть разрыв — единственная форточка"
                else -> "три отдельные части"
            }
            "Окон нет · $split"
        } else {
            // Each open center name is lowercased at its first letter; one name takes the singular
            // prefix, more take the plural.
            val names = missing.joinToString(", ") {
                Names.of(it).replaceFirstChar(Char::lowercase)
            }
            (if (missing.size == 1) "Окно: " else "Окна: ") + names
        }
        Text(missingText, color = Palette.textMuted, fontSize = 13.sp)

        // A null theme means ConnectionTheme.of has no theme for this count, so fixed text
        // replaces all looked-up texts.
        if (theme == null) {
            Text(
                "Для такого сочетания отдельного описания нет: у пары своего совсем немного, " +
                    "почти всё приходит снаружи.",
                color = Palette.text, fontSize = 13.sp,
            )
        } else {
            // Without a short intro for this code, nothing else is shown, not even the full texts.
            pairPart(texts, code, "intro")?.let { short ->
                Markup(short)
                if (side != null) {
                    pairPart(texts, code, "intro", side)?.let { Markup(it) }
                }
                val full = listOfNotNull(
                    pairPart(texts, code, "full"),
                    if (side != null) pairPart(texts, code, "full", side) else null,
                )
                // If neither full text exists, the subscriber prompt appears even for unlocked
                // accounts.
                if (Account.unlocked && full.isNotEmpty()) full.forEach { Markup(it) }
                else ForSubscribers("Подробное описание")
            }
        }
        // Caller content always comes last inside the fold.
        content()
    }
}

/**
 * A null code or side drops its segment. For example, code "5-4", part "intro" and side "mind"
 * give "rhyme code=5-4 context=pair part=intro side=mind view=full".
 */
private fun pairPart(map: Map<String, String>, code: String?, part: String, side: String? = null): String? {
    val c = code?.let { " code=$it" }.orEmpty()
    val s = side?.let { " side=$it" }.orEmpty()
    return map["$SUBJECT$c context=pair part=$part$s view=full"]
}

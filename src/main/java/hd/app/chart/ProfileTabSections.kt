package hd.app.chart

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.ChartView
import hd.app.data.LifePhases
import hd.engine.Profile

/**
 * Вводный текст профиля показывается только подписчикам. Затем идут линии Среды и Взгляда с их
 * дорогами и перекрёстный текст. Без подписки или без текстов вместо них стоит заглушка раздела.
 */
@Composable
internal fun ProfileTabSections(nodeTexts: Map<String, String>, view: ChartView, profile: Profile, subscribed: Boolean, life: LifePhases?) {
    (if (subscribed) nodeTexts["profile.nodes part=intro view=full"] else null)?.let { Markup(it) }
    val ch = view.chart
    val design = ch.nodeDesign.line
    val pers = ch.nodePersonality.line
    // listOfNotNull drops absent parts. A road heading is added only when that road has text.
    val layers = listOfNotNull(
        roadText(nodeTexts, life, design, profile.design, "design")?.let { "## Среда: ${ORDINAL[design - 1].lowercase()} линия\n\n" + it },
        roadText(nodeTexts, life, pers, profile.personality, "personality")?.let { "## Взгляд: ${ORDINAL[pers - 1].lowercase()} линия\n\n" + it },
        nodeTexts[crossKey(design, pers)],
    )
    // Layers are built even without a subscription but shown only with one. An empty list also
    // falls back to the placeholder.
    if (subscribed && layers.isNotEmpty()) Column(Modifier.padding(top = 10.dp)) { Markup(layers.joinToString("\n\n")) }
    else Column(Modifier.padding(top = 10.dp)) { ForSubscribers("Раздел «Роль и дорога»") }
}

/** Текст дороги линии и текст роли для колонки [col]. Роль дополняется текущей фазой. Если текста нет, возвращается null. */
private fun roadText(nodeTexts: Map<String, String>, life: LifePhases?, line: Int, profileValue: Int, col: String): String? =
    listOfNotNull(
        nodeTexts[roadKey(line, col)],
        nodeTexts[roleKey(line, profileValue, col)]?.let { withPhase(it, life?.current) },
    ).joinToString("\n\n").takeIf { it.isNotEmpty() }

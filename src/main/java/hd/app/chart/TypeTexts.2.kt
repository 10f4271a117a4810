package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.theme.Palette
import hd.engine.Authority
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Names

/**
 * Display names for the authority fold's title; any authority missing here gets the generic
 * fallback title instead.
 */
private val AUTHORITY_NAMES: Map<Authority, String> = mapOf(
    Authority.EMOTIONAL_SOLAR to "эмоциональный солнечного сплетения",
    Authority.EMOTIONAL_SPLENIC to "эмоциональный селезёночный",
    Authority.SELF_PROJECTED to "самопроецируемый",
    Authority.RECTAL to "сакральный (ректальный)",
    Authority.SACRAL to "сакральный",
    Authority.EMOTIONAL_SELF to "эмоциональный «на себе»",
    Authority.OUTER_VOICE to "эмоциональный от внешнего голоса",
    Authority.MENTAL to "внешний авторитет",
)

@Composable
fun StrategyTab(
    chart: Chart,
    onChannel: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        TopFold(Names.of(chart.type), "strategy-type", false, true) { TypeEssence(chart) }
        TopFold(wayTitle(chart.type), "strategy-way") { TypeWay(chart, onChannel) }
        TopFold(authorityTitle(chart), "strategy-authority") { TypeAuthority(chart) }
        TopFold(giftTitle(chart.type), "strategy-gift") { TypeGift(chart, onChannel) }
        TopFold("Что вас сбивает", "strategy-off") { TypeOff(chart) }
        TopFold("Работа, близость, семья", "strategy-life") { TypeLife(chart) }

        HorizontalDivider(color = Palette.outline)
    }
}

/** Lookup key of the type's text subject; both generator kinds share one. */
private fun subjectOf(type: HdType): String = when (type) {
    HdType.PROJECTOR -> "type.projector"
    HdType.MANIFESTOR -> "type.manifestor"
    HdType.REFLECTOR -> "type.reflector"
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "type.generator"
}

/**
 * Both generator kinds share the response strategy, just as they share one text subject.
 */
private fun wayTitle(type: HdType): String = "Ваша стратегия — " +
    when (type) {
        HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "отклик"
        HdType.PROJECTOR -> "приглашение"
        HdType.MANIFESTOR -> "начинать и сообщать"
        HdType.REFLECTOR -> "ждать лунный цикл"
    }

/**
 * Projector and Reflector deliberately share the same heading.
 */
private fun giftTitle(type: HdType): String = when (type) {
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "Ваша сила"
    HdType.PROJECTOR -> "Ваш дар"
    HdType.MANIFESTOR -> "Ваше влияние"
    HdType.REFLECTOR -> "Ваш дар"
}

/**
 * Order matters: a Reflector always gets this title whatever its authority, and MENTAL is matched
 * before the map lookup, so it always reads "Внешний авторитет". A null authority, or one absent
 * from AUTHORITY_NAMES, falls back to "Внутренний авторитет".
 */
private fun authorityTitle(chart: Chart): String = when {
    chart.type == HdType.REFLECTOR -> "Как созревает решение"
    chart.authority == Authority.MENTAL -> "Внешний авторитет"
    else -> chart.authority?.let { AUTHORITY_NAMES[it] }?.let { "Ваш авторитет — $it" } ?: "Внутренний авторитет"
}

@Composable
private fun Flow(content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
}

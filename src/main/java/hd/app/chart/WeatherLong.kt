/*
 * Builds the "Долгая погода" section of the weather screen. longItems selects and orders the long
 * visits to show. WeatherLong turns each chosen visit into a NowRow whose title, server text keys
 * and current flag depend on the visit's phase at now. note builds the row's effects and timing
 * sentence. Server texts are fetched from the subject map with keys made from LONG_SUBJECT plus
 * the planet's body or group and a phase id or line number.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.Content
import hd.app.data.LongPhase
import hd.app.data.LongVisit
import hd.app.data.longBody
import hd.app.data.longGroup
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.FixingKind
import hd.engine.HdType
import hd.engine.Names
import java.time.Instant
import java.time.ZoneId

/** Насколько далеко вперёд и сколько приближающихся визитов показывать. */
private const val AHEAD_DAYS = 548L
/**
 * Caps only the approaching group; ongoing, paused and recently left visits are not limited.
 */
private const val AHEAD_MAX = 5

/** Тема серверных текстов «долгой погоды». */
const val LONG_SUBJECT = "type.transits-long"

/** Ключ текста о самой планете. */
fun longBodyKey(v: LongVisit) =
    weatherKey(LONG_SUBJECT, listOf("body=${longBody(v.planet)}"))

/** Ключ текста о фазе для группы планеты. */
fun longPhaseKey(v: LongVisit, phase: LongPhase) =
    weatherKey(LONG_SUBJECT, listOf("group=${longGroup(v.planet)}", "phase=${phase.id}"))

/** Ключ текста о линии для группы планеты. */
fun longStageKey(v: LongVisit, line: Int) =
    weatherKey(LONG_SUBJECT, listOf("group=${longGroup(v.planet)}", "line=$line"))

/** Что показывать в «Долгой погоде»: идущее — по сроку окончания, затем до [AHEAD_MAX]
 *  ближайших приближающихся в пределах [AHEAD_DAYS] дней, затем недавно ушедшее, свежее первым. */
fun longItems(visits: List<LongVisit>, now: Instant): List<LongVisit> {
    // The horizon is 548 × 86 400 = 47 347 200 seconds after now; an approaching visit starting at
    // or after it is excluded.
    val far = now.plusSeconds(AHEAD_DAYS * 86_400)
    // Keeps every phase except AHEAD and AFTER, so ongoing and paused visits, with the one ending
    // soonest first.
    val nearOrInside = visits.filter { it.phase(now) != LongPhase.AHEAD && it.phase(now) != LongPhase.AFTER }
        .sortedBy(LongVisit::end)
    val comingSoon = visits.filter { it.phase(now) == LongPhase.AHEAD && it.start < far }
        .sortedBy(LongVisit::start).take(AHEAD_MAX)
    // The three filtered lists are concatenated, so their group order holds whatever the dates.
    val recent = visits.filter { it.recentlyLeft(now) }.sortedByDescending(LongVisit::end)
    return nearOrInside + comingSoon + recent
}

@Composable
fun WeatherLong(chart: Chart, extras: WeatherExtras?, now: Instant, zone: ZoneId,
                picked: String?, pick: (String) -> Unit) {
    // Without extras or their long list nothing is rendered.
    val all = extras?.long ?: return
    // Рефлекторам долгую погоду не показываем.
    if (chart.type == HdType.REFLECTOR) return
    // An empty selection returns before NowSection, so no empty header appears.
    val mine = longItems(all, now).takeIf { it.isNotEmpty() } ?: return
    // Looked up by the keys built below; a key without a text is skipped rather than failing.
    val subject = rememberSubject(LONG_SUBJECT)
    NowSection("long", "Долгая погода") {
        for (v in mine)
            // The id joins planet, gate and start seconds, so two visits of one planet to one gate
            // get distinct rows.
            NowRow(NowItem(
                id = "long-${v.planet.name}-${v.gate}-${v.start.epochSecond}",
                color = Palette.text, title = when (v.phase(now)) {
                    // If returnAt gives null, the date is left out and the title ends after the
                    // gate.
                    LongPhase.PAUSE -> "${Names.of(v.planet)} вернётся в ${v.gate}-е ${
                        v.returnAt(now)?.let { transitFar(it, now, zone) } ?: ""}"
                    LongPhase.AHEAD -> "С ${transitFar(v.start, now, zone)} — ${Names.of(v.planet)} в ${v.gate}-х"
                    LongPhase.AFTER -> "Ушло ${transitFar(v.end, now, zone)} — ${Names.of(v.planet)} из ${v.gate}-х"
                    else -> "${Names.of(v.planet)} в ${v.gate}-х — до ${
                        if (v.openEnd) "дальше трёх лет" else transitFar(v.end, now, zone)}"
                },
                // Идущее — о планете, о фазе и о линии; приближающееся и пауза — о планете
                // и фазе; ушедшее — только о фазе.
                text = when (v.phase(now)) {
                    // After the keys are mapped through subject, missing texts drop out and an
                    // all-missing list gives null text rather than an empty string.
                    LongPhase.AHEAD, LongPhase.PAUSE -> listOf(
                        longBodyKey(v), longPhaseKey(v, v.phase(now)))
                    LongPhase.AFTER -> listOf(longPhaseKey(v, v.phase(now)))
                    else -> listOfNotNull(
                        longBodyKey(v), longPhaseKey(v, v.phase(now)), v.stage?.let { longStageKey(v, it.line) })
                }.mapNotNull { subject[it] }.joinToString("\n\n").takeIf { it.isNotEmpty() },
                current = v.phase(now) != LongPhase.AFTER,
                note = note(v, v.phase(now), now, zone)),
                picked, pick)
    }
}

/**
 * Effects are collected in a fixed order: channels, defined centers, the bridge, the type, then
 * fixings. They are joined with "; " and the first letter is capitalised. The timing sentence
 * follows after ". ".
 */
private fun note(v: LongVisit, phase: LongPhase, now: Instant, zone: ZoneId): String {
    val effects = mutableListOf<String>()
    for (ch in v.effects.channels) {
        val def = Content.channel(ch.key)
        // Without a Content definition the name part is omitted, giving "канал (key)".
        effects += "канал ${def?.name?.let { "$it " } ?: ""}(${ch.key})"
    }
    if (v.effects.centers.isNotEmpty())
        // Centers are sorted by ordinal, so their order does not depend on the order in effects.
        effects += "определяет: ${v.effects.centers.sortedBy { it.ordinal }
            .joinToString { transitCenterName(it).lowercase() }}"
    if (v.effects.bridged) effects += "закрывает разрыв"
    v.effects.type?.let { effects += "тип — как ${typeWord(it)}" }
    // Фиксации на ваших собственных линиях.
    effects += v.effects.fixes.map {
        "${if (it.kind == FixingKind.EXALTATION) "▲" else "▽"} ваша линия ${it.gate}.${it.line}" }
    val fallsOn = effects.joinToString("; ")
    // Для приближающейся — до какого срока, для остальных — с какого.
    val whichWay = when (phase) {
        // An open end is shown as "дальше трёх лет" instead of a date, here and in the other
        // branches.
        LongPhase.AHEAD -> "До ${if (v.openEnd) "дальше трёх лет" else transitFar(v.end, now, zone)}"
        LongPhase.AFTER -> "Было с ${if (v.openStart) "давних пор" else transitFar(v.start, now, zone)}"
        // Пауза: когда вернётся и до какого срока простоит.
        LongPhase.PAUSE -> "С ${if (v.openStart) "давних пор" else transitFar(v.start, now, zone)}; сейчас " +
            "${Names.of(v.planet)} в соседних воротах, вернётся ${v.returnAt(now)?.let { transitFar(it, now, zone) } ?: ""} " +
            "и простоит до ${if (v.openEnd) "дальше трёх лет" else transitFar(v.end, now, zone)}"
        else -> "С ${if (v.openStart) "давних пор" else transitFar(v.start, now, zone)}"
    } + if (v.returns) ", с возвратами." else "."
    // Текущая линия внутри ворот, если известна.
    val lineNote = v.stage?.let { stage ->
        " Сейчас ${stage.line}-я линия${stage.until?.let { " — до ${transitFar(it, now, zone)}" } ?: ""}."
    } ?: ""
    val effectsText = fallsOn.replaceFirstChar { it.uppercase() }
    return "$effectsText. $whichWay$lineNote"
}

/**
 * The when has no else branch, so every HdType value needs its own word here.
 */
private fun typeWord(t: HdType) = when (t) {
    HdType.MANIFESTOR -> "манифестор"
    HdType.GENERATOR -> "генератор"
    HdType.MANIFESTING_GENERATOR -> "манифестирующий генератор"
    HdType.PROJECTOR -> "проектор"
    HdType.REFLECTOR -> "рефлектор"
}

/*
 * Builds a timeline for the Saturn return, Uranus opposition and Chiron return cycles and draws it
 * in Compose. cycleTime turns a CycleContext and the current Julian day into sorted marks and a
 * phase code. CycleTimeBlock lists those marks with a "now" divider at the spot currentIndex
 * finds, then shows the cycle.time text for that phase.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.LifeCycles
import hd.app.theme.Palette
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/** Time marks of a cycle with its phase label. */
class CycleTime(
    val marks: List<TimeMark>,
    val phase: String,
)

/**
 * Цикл на шкале времени: точки и фазу считает приложение, текст к фазе берётся из `cycle.time`.
 */

/** Циклы, для которых строится шкала времени. */
val PROFILE_CYCLES = setOf(
    CycleKind.SATURN_RETURN,
    CycleKind.URANUS_OPPOSITION,
    CycleKind.CHIRON_RETURN,
)

/** Полоса влияния каждого цикла (дней до и после момента). */
private const val WINDOW = 1278.34875

private const val YEAR = 365.2425

/**
 * Точки шкалы и текущая фаза для цикла; `null`, если цикл не из [PROFILE_CYCLES].
 */
fun cycleTime(ctx: CycleContext, now: Double): CycleTime? {
    // Any other kind returns null, so CycleTimeBlock draws nothing for it.
    if (ctx.kind !in PROFILE_CYCLES) return null
    val until = ctx.until
    // True only for SATURN_RETURN when the first entry LifeCycles.rare gives for that kind lies
    // within one day of ctx.jd; a throwing lookup counts as no entries.
    val fatherReturnAtStart = ctx.kind == CycleKind.SATURN_RETURN &&
        runCatching { LifeCycles.rare(ctx.natal, CycleKind.SATURN_RETURN) }
            .getOrDefault(emptyList())
            .firstOrNull()?.let { abs(it.jd - ctx.jd) < 1.0 } == true
    // Midpoint between the cycle moment and its end, e.g. jd 1000 and until 3000 give 2000; null
    // without an end.
    val second = until?.let { (ctx.jd + it.jd) / 2 }
    // Only in that case: the first Chiron return more than a day after ctx.jd, or null if there is
    // none or the lookup fails.
    val falling = if (fatherReturnAtStart) cycleTimeNext(ctx, CycleKind.CHIRON_RETURN) else null

    // Sorted afterwards because the midpoint, end or Chiron mark can fall before the after-window
    // mark when the end is near.
    val marks = buildList {
        add(TimeMark(ctx.jd - WINDOW, "Начинает чувствоваться", approximate = true))
        add(TimeMark(ctx.jd, "Наступление цикла", approximate = false))
        add(TimeMark(ctx.jd + WINDOW, "Обычно осознаётся", approximate = true))
        second?.let {
            // second is non-null only when until is, so until!! holds here; the midpoint takes the
            // end's approximate flag.
            add(TimeMark(it, "Вторая половина: акцент смещается", until!!.approximate))
        }
        until?.let {
            add(
                TimeMark(
                    jd = it.jd,
                    title = if (fatherReturnAtStart) {
                        "Оппозиция Урана: Сатурн слабеет"
                    } else {
                        // E.g. label "до возврата Хирона" gives "Возврат Хирона: ведёт следующий
                        // цикл".
                        nextTitle(it.label)
                    },
                    approximate = it.approximate,
                ),
            )
        }
        falling?.let {
            add(TimeMark(it, "Возврат Хирона: Сатурн уходит в фон", approximate = false))
        }
    }.sortedBy { it.jd }

    // Checks run top to bottom and the first match wins; e.g. with jd 1000, now 1100 is "fresh"
    // because it is below 1000 + WINDOW.
    val phase = when {
        now < ctx.jd - WINDOW -> "ahead"
        now < ctx.jd -> "near"
        now < ctx.jd + WINDOW -> "fresh"
        // Reached only once the after-window has passed, so a midpoint or end inside that window
        // never yields "first" or "second".
        second != null && now < second -> "first"
        until != null && now < until.jd -> "second"
        // Without a later Chiron return, fading never ends.
        fatherReturnAtStart && (falling == null || now < falling) -> "fading"
        fatherReturnAtStart -> "background"
        else -> "past"
    }

    return CycleTime(marks = marks, phase = phase)
}

/** Момент первого цикла [kind] позже момента [context]. */
private fun cycleTimeNext(context: CycleContext, kind: CycleKind): Double? =
    runCatching { LifeCycles.rare(context.natal, kind) }
        .getOrDefault(emptyList())
        .firstOrNull { it.jd > context.jd + 1 }?.jd

/** Заголовок точки `until` по её подписи «до …». */
private fun nextTitle(label: String): String = when (label) {
    "до оппозиции Урана" -> "Оппозиция Урана"
    "до возврата Урана" -> "Возврат Урана"
    "до возврата Хирона" -> "Возврат Хирона"
    else -> label.removePrefix("до ")
        .replaceFirstChar { it.uppercase() }
} + ": ведёт следующий цикл"

/** Индекс последней точки не позже [now], или -1. */
private fun currentIndex(marks: List<TimeMark>, now: Double): Int =
    marks.indexOfLast { it.jd <= now }

/**
 * Шкала цикла с текстом из `cycle.time` для текущей фазы; для циклов не из
 * [PROFILE_CYCLES] ничего не показывает.
 */
@Composable
fun CycleTimeBlock(ctx: CycleContext) {
    // Taken once and kept while the composable stays in composition, so the phase and divider
    // don't shift on screen.
    val now = remember { Julian.of(Instant.now()) }
    // Recomputed only when ctx changes; a null result returns early and draws nothing.
    val marks = remember(ctx) { cycleTime(ctx, now) } ?: return
    val offer = rememberSubject("cycle.time")
    val nowIndex = currentIndex(marks.marks, now)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "Время цикла",
            color = Palette.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With no mark reached yet (index -1), the divider goes above the whole list.
        if (nowIndex < 0) NowLine()
        marks.marks.forEachIndexed { i, mark ->
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = mark.title,
                    modifier = Modifier.weight(1f),
                    color = Palette.text,
                    fontSize = 13.sp,
                )
                Text(
                    text = (if (mark.approximate) "около " else "") + yearOf(mark.jd),
                    color = Palette.textMuted,
                    fontSize = 13.sp,
                )
            }
            // The divider follows the last mark not later than now, splitting past marks from
            // future ones.
            if (i == nowIndex) NowLine()
        }
        // The lookup key carries the phase code; text appears only when the subject has an entry
        // for it.
        offer["cycle.time phase=${marks.phase} view=full"]?.let {
            Column(modifier = Modifier.padding(top = 6.dp)) { Markup(it) }
        }
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp), color = Palette.outline)
    }
}

@Composable
private fun NowLine() {
    Text(
        text = "— сейчас —",
        color = Palette.lines,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Year in the device's default time zone, so a mark near New Year can show either year.
 */
private fun yearOf(jd: Double): String =
    Julian.toInstant(jd).atZone(ZoneId.systemDefault()).year.toString()

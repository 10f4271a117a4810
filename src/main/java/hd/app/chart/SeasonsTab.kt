package hd.app.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import hd.app.data.Seasons
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Chart
import hd.engine.HdType
import hd.engine.Planet
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * «Сезоны» транзитов: ключи текстов, подписи дат и загрузка сезонов и года.
 */
const val SEASON_SUBJECT = "type.transits-season"

private const val DIM = 0.22f
private const val EARTH_ALPHA = 0.4f
private const val EARTH_NOTE = "Ярко — неделю держит Солнце, бледно — Земля."
private const val JOIN_ALPHA = 0.45f
private const val SOON_DAYS = 14L

val SEASON_INTRO_KEY = weatherKey(SEASON_SUBJECT, listOf("part=intro"))

fun seasonAccentKey(center: Center, type: HdType) =
    weatherKey(SEASON_SUBJECT, listOf("center=${subjectId(center)}", "type=${seasonTypeId(type)}"))
/**
 * Every body other than EARTH, not just the Sun, maps to "sun".
 */
fun seasonBodyKey(body: Planet) = weatherKey(SEASON_SUBJECT, listOf("body=" + if (body == Planet.EARTH) "earth" else "sun"))
fun seasonWithKey(center: Center) = weatherKey(SEASON_SUBJECT, listOf("with=${subjectId(center)}"))
fun seasonNoneKey(reason: String) = weatherKey(SEASON_SUBJECT, listOf("none=$reason"))

// Смена типа: для рефлектора — свой ключ, иначе общий ключ смены.
fun seasonChangeKey(natal: HdType, now: HdType): String? = when {
    // An unchanged type yields no key, so no change text is shown.
    natal == now -> null
    natal == HdType.REFLECTOR -> weatherKey("type.transits-now", listOf("change=reflector-${seasonTypeId(now)}"))
    else -> changeKey(natal, now)
}

// Смена авторитета: для лунного — свой ключ, иначе общий ключ смены.
fun seasonAuthorityKey(natal: Authority, now: Authority): String? = when {
    // An unchanged authority yields no key.
    natal == now -> null
    natal == Authority.LUNAR -> weatherKey("type.transits-now", listOf("authority=lunar-${now.name.lowercase()}"))
    else -> authorityKey(natal, now)
}

fun seasonTypeId(t: HdType) = when (t) {
    HdType.MANIFESTOR -> "manifestor"
    HdType.GENERATOR -> "generator"
    HdType.MANIFESTING_GENERATOR -> "mg"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

/* ── Локализация ─────────────────────────────────────────────────────────── */

fun seasonCenterName(c: Center) = when (c) {
    Center.HEAD -> "Головной центр"; Center.AJNA -> "Аджна"; Center.THROAT -> "Горловой центр"
    Center.G -> "Джи"; Center.HEART -> "Сердечный центр"; Center.SPLEEN -> "Селезёночный центр"
    Center.SOLAR_PLEXUS -> "Солнечное сплетение"; Center.SACRAL -> "Сакральный центр"
    Center.ROOT -> "Корневой центр"
}

/**
 * Only G keeps its capital: seasonCenterName gives "Джи", and lowercasing it would yield "джи".
 */
private fun lowerName(c: Center) = if (c == Center.G) "Джи" else seasonCenterName(c).lowercase()

private fun typeAs(t: HdType) = when (t) {
    HdType.MANIFESTOR -> "вы как манифестор"
    HdType.GENERATOR -> "вы как генератор"
    HdType.MANIFESTING_GENERATOR -> "вы как манифестирующий генератор"
    HdType.PROJECTOR -> "вы как проектор"
    HdType.REFLECTOR -> "вы как рефлектор"
}

// «10 июля»: в текущем году без года, иначе с годом.
private val DAY = DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag("ru"))
private val DAY_YEAR = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru"))

private fun day(t: Instant, now: Instant, zone: ZoneId): String {
    // Years are compared in the given zone, so near New Year the choice can differ from a UTC
    // comparison.
    val f = if (t.atZone(zone).year == now.atZone(zone).year) DAY else DAY_YEAR
    return f.format(t.atZone(zone))
}

private fun range(a: Instant, b: Instant, now: Instant, zone: ZoneId) =
    "${day(a, now, zone)} — ${day(b, now, zone)}"

private fun weeksWord(n: Int) = when {
    // Russian plural: 1, 21 and 101 take "неделя"; 2–4 and 22 take "недели"; 11–14 and everything
    // else take "недель".
    n % 10 == 1 && n % 100 != 11 -> "$n неделя"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "$n недели"
    else -> "$n недель"
}
private fun daysWord(n: Long) = when {
    // Same plural rule on Long: 1 → "день", 3 → "дня", 12 → "дней".
    n % 10 == 1L && n % 100 != 11L -> "$n день"
    n % 10 in 2L..4L && n % 100 !in 12L..14L -> "$n дня"
    else -> "$n дней"
}

// Размеры строки года: высота строки, зазор и шкала под баром.
private val YEAR_ROW = 16.dp
private val YEAR_GAP = 6.dp
private val YEAR_SCALE = 12.dp

// Сокращённые названия месяцев для шкалы года.
private val MONTHS = listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

// Сезоны считаются в фоне; перезапуск — только при смене карты.
@Composable
private fun rememberSeasons(chart: Chart, instant: Instant): List<Seasons.Season>? =
    produceState<List<Seasons.Season>?>(null, chart) {
        // Stays null until the first background load finishes. Because only chart is a key, a
        // later instant alone keeps the earlier result.
        value = withContext(Dispatchers.Default) { loadSeasons(chart, instant) }
    }.value

// Год считается в фоне; перезапуск — только при смене карты.
@Composable
private fun rememberYear(chart: Chart, instant: Instant, zone: ZoneId): Seasons.Year? =
    produceState<Seasons.Year?>(null, chart) {
        // Same as the seasons: null until loaded, and a new instant or zone alone does not
        // recompute.
        value = withContext(Dispatchers.Default) { loadYear(chart, instant, zone) }
    }.value

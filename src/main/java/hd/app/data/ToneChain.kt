package hd.app.data

import hd.engine.Chart
import hd.engine.Side
import hd.engine.Authority
import hd.engine.HdType

/**
 * The leading position of one side, all the way down: gate, line, color and tone.
 */
class ToneChain private constructor(
    val side: Side,
    val tone: Int,
    val color: Int,
    val line: Int,
    val gate: Int,
    val stream: ToneStream,
) {
    /** The left tones are the first three. */
    val left: Boolean get() = tone <= 3
    /** First of the color's pair for a left tone, second otherwise. */
    val fixing: String get() { val (motivation, awareness) = sides(side, color); return if (left) motivation else awareness }
    /** The other half of the color's pair. */
    val start: String get() { val (motivation, awareness) = sides(side, color); return if (left) awareness else motivation }
    /** Bond of tone and color. */
    val toneColor get() = Bond.of(tone, color)
    /** Bond of color and line. */
    val colorLine get() = Bond.of(color, line)
    /** The tone matches the line while the color does not. */
    val falseResonance get() = tone == line && color != tone
    /** The color paired with this one. */
    val transfer get() = pairColor(color)

    /**
     * sides() uses getValue, so a color missing from its map throws NoSuchElementException on
     * every read of fixing or start.
     */
    companion object {
        /** Chain of the leading position of the given side. */
        fun of(chart: Chart, side: Side): ToneChain {
            // Only DESIGN reads determination, and any other side reads awareness.
            val position = if (side == Side.DESIGN) chart.variables.determination.leading.position
                           else chart.variables.awareness.leading.position
            // The stream is derived from the tone alone. Arguments follow the constructor order:
            // tone, color, line, gate.
            return ToneChain(side, position.tone, position.color, position.line, position.gate,
                ToneStream.of(chart, position.tone))
        }

        /** Pair of sides for a color: regime for design, motivation for personality. */
        fun sides(side: Side, color: Int): Pair<String, String> =
            (if (side == Side.DESIGN) REGIME_SIDES else MOTIVATION_SIDES).getValue(color)
    }
}

/** Названия регистров тона. */
val REGIME_NAMES = mapOf(
    1 to "охотник", 2 to "собиратель", 3 to "жажда",
    4 to "прикосновение", 5 to "звук", 6 to "свет",
)

/** Полюса регистров тона. */
private val REGIME_SIDES = mapOf(
    1 to ("последовательная" to "чередующаяся"),
    2 to ("открытая" to "закрытая"),
    3 to ("горячее" to "холодное"),
    4 to ("спокойное" to "нервное"),
    5 to ("высокий" to "низкий"),
    6 to ("прямой" to "косвенный"),
)

/** Названия мотиваций. */
val MOTIVATION_NAMES = mapOf(
    1 to "страх", 2 to "надежда", 3 to "желание", 4 to "нужда", 5 to "вина", 6 to "невинность",
)

/** Полюса для мотивации. */
private val MOTIVATION_SIDES = mapOf(
    1 to ("коммунист" to "сепаратист"),
    2 to ("теист" to "антитеист"),
    3 to ("лидер" to "последователь"),
    4 to ("мастер" to "новичок"),
    5 to ("обуславливатель" to "обуславливаемый"),
    6 to ("наблюдатель" to "наблюдаемый"),
)

/** Сенсорный канал по телесному тону («я»). */
val BODY_SENSES = mapOf(
    1 to "нюх, запах", 2 to "вкус", 3 to "внешнее видение",
    4 to "внутреннее зрение", 5 to "ощущение, чувство", 6 to "осязание, прикосновение",
)

/** Сенсорный канал по ментальному тону («мне»). */
val MIND_SENSES = mapOf(
    1 to "безопасность", 2 to "неопределённость", 3 to "действие",
    4 to "внутреннее видение", 5 to "суждение", 6 to "принятие",
)

/** Среда по тону среды. */
val PLACE_NAMES = mapOf(
    1 to "пещеры", 2 to "рынки", 3 to "кухни", 4 to "горы", 5 to "долины", 6 to "берега",
)

/** Полюса спектра для среды. */
val PLACE_SIDES = mapOf(
    1 to ("избирательная" to "смешивание"),
    2 to ("внутренние" to "внешние"),
    3 to ("влажные" to "сухие"),
    4 to ("активные" to "пассивные"),
    5 to ("узкие" to "широкие"),
    6 to ("природные" to "искусственные"),
)

/** Перспектива (точка зрения) по тону. */
val VIEW_NAMES = mapOf(
    1 to "выживание", 2 to "возможность", 3 to "сила", 4 to "желающий", 5 to "вероятность", 6 to "личный",
)

/** Частота проявления тона: тона 1–2, 3–4 и 5–6. */
fun toneFrequency(tone: Int): String = when (tone) {
    // Tones outside 1–6 also fall through to the else branch, so an invalid tone reads as the
    // wave.
    1, 2 -> "всегда начеку"
    3, 4 -> "приступами"
    else -> "волной, после опыта"
}

/**
 * Used as an expression, this when must cover every HdType, so a new type fails to compile until
 * it is mapped here and in strategyTitle.
 */
fun strategyKey(type: HdType): String = when (type) {
    // Manifesting generators share the generator key and strategy.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    HdType.MANIFESTOR -> "manifestor"
    HdType.PROJECTOR -> "projector"
    HdType.REFLECTOR -> "reflector"
}

/**
 * The key is the enum constant name in lower case, so renaming a constant changes the key, e.g.
 * MENTAL gives mental.
 */
fun authorityKey(a: Authority): String = a.name.lowercase()

fun strategyTitle(type: HdType): String = when (type) {
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "ждать, на что откликнуться"
    HdType.MANIFESTOR -> "сообщать перед действием"
    HdType.PROJECTOR -> "ждать приглашения"
    HdType.REFLECTOR -> "ждать лунный цикл"
}

/** Авторитет ментальный или лунный. */
fun environmentOnTop(chart: Chart): Boolean =
    chart.authority == Authority.MENTAL || chart.authority == Authority.LUNAR

package hd.app.chart

import hd.engine.Authority
import hd.engine.Center
import hd.engine.CircuitGroup

// Constant text and lookup tables for chart types: authority names, motors, wave and stream
// identifiers, layers, and gates.
private const val HOW_TO_DECIDE = "Как вам решать"

/* ---------- сводка ---------- */

internal val AUTHORITY_NAMES = mapOf(
    Authority.EMOTIONAL to "эмоциональный",
    Authority.SPLENIC to "селезёночный",
    Authority.SACRAL to "сакральный",
    Authority.EGO to "эго, сила воли",
    Authority.SELF to "самопроецируемый",
)

/** Центры-моторы (heart→SP→root). */
private val MOTORS = listOf(Center.HEART, Center.SOLAR_PLEXUS, Center.ROOT)

/* ---------- слои ---------- */

private data class LayerNames(
    val id: String,
    val title: String,
    val analogName: String?,
    val triggerName: String,
    val equalizer: Boolean = false,
    val projector: Boolean = false,
    /** Идентификаторы волн или потоков по группам контуров. */
    val circuitIds: Map<CircuitGroup, String>? = null,
    /** Ключ набора идентификаторов ("waves" / "streams"). */
    val circuitKind: String? = null,
    val triggerGates: Set<String>? = null,
    val motor: Boolean = false,
    val motorNoThroat: Boolean = false,
    /** Порядок центров. */
    val centerOrder: List<Center>,
)

/**
 * Wave ids for the emotional layer, which pairs them with circuitKind "waves". The keys must stay
 * the same as in STREAM_IDS so both layers resolve every circuit group; a group missing here gives
 * null on lookup.
 */
private val WAVE_IDS = mapOf(
    CircuitGroup.TRIBAL to "tribal",
    CircuitGroup.INDIVIDUAL to "individual",
    CircuitGroup.COLLECTIVE to "collective",
)
/**
 * Stream ids for the splenic layer, which pairs them with circuitKind "streams". Keep the same
 * three keys as WAVE_IDS.
 */
private val STREAM_IDS = mapOf(
    CircuitGroup.TRIBAL to "instinct",
    CircuitGroup.INDIVIDUAL to "intuition",
    CircuitGroup.COLLECTIVE to "judgement",
)

/**
 * Keyed by authority, including MENTAL, which AUTHORITY_NAMES lacks, so a lookup there by the same
 * key returns null. The first four arguments are positional: id, title, analogName, triggerName.
 * EGO and SELF have no analogName and use triggerGates in place of circuitIds. Each centerOrder
 * leaves out its own authority's center; for example, the emotional order omits SOLAR_PLEXUS and
 * the splenic one omits SPLEEN.
 */
private val LAYERS = mapOf(
    Authority.EMOTIONAL to LayerNames(
        "emotional", "Ваша волна", "Как волна выходит наружу", "Знаете ли вы свою волну",
        projector = true,
        circuitIds = WAVE_IDS, circuitKind = "waves",
        centerOrder = listOf(
            Center.HEAD, Center.AJNA, Center.THROAT, Center.G,
            Center.HEART, Center.SPLEEN, Center.SACRAL, Center.ROOT,
        ),
    ),
    Authority.SPLENIC to LayerNames(
        "splenic", "Ваш поток", "Есть ли у сигнала голос", "Знаете ли вы свой сигнал",
        projector = true,
        circuitIds = STREAM_IDS, circuitKind = "streams",
        centerOrder = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.HEART, Center.ROOT,
        ),
    ),
    Authority.SACRAL to LayerNames(
        "sacral", "Ваш отклик", "Есть ли у отклика голос", "Знаете ли вы свой отклик",
        equalizer = false,
        centerOrder = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.HEART, Center.SPLEEN, Center.ROOT,
        ),
    ),
    Authority.EGO to LayerNames(
        "ego", "Как говорит воля", null, "Знаете ли вы свою волю",
        triggerGates = setOf("21-45", "25-51"),
        centerOrder = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.THROAT,
            Center.G, Center.ROOT,
        ),
    ),
    Authority.SELF to LayerNames(
        "self", "Голос вашего «я»", null, "Знаете ли вы свой голос",
        triggerGates = setOf("1-8", "7-31", "13-33", "10-20"),
        motor = true,
        centerOrder = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.AJNA, Center.ROOT,
        ),
    ),
    Authority.MENTAL to LayerNames(
        "mental", "Как вы слышите себя", "Есть ли у ума голос", "Сторона вашего ума",
        equalizer = false,
        motorNoThroat = false,
        centerOrder = listOf(
            Center.SOLAR_PLEXUS, Center.HEAD, Center.THROAT,
        ),
    ),
)

/**
 * Covers all nine centers, so every center in any centerOrder resolves to an id. SOLAR_PLEXUS maps
 * to "solar", not "solar_plexus", so ids cannot be derived from enum names.
 */
private val CENTER_IDS = mapOf(
    Center.HEAD to "head", Center.AJNA to "ajna", Center.THROAT to "throat",
    Center.G to "g", Center.HEART to "heart", Center.SPLEEN to "spleen",
    Center.SACRAL to "sacral", Center.SOLAR_PLEXUS to "solar", Center.ROOT to "root",
)

/* ---------- Проектор: авторитеты ---------- */

private val PROJECTOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SPLENIC to ("splenic" to HOW_TO_DECIDE),
    Authority.EGO to ("ego" to HOW_TO_DECIDE),
    Authority.SELF to ("self" to HOW_TO_DECIDE),
    Authority.MENTAL to ("mental" to "Внутреннего авторитета нет — ваш авторитет внешний"),
)

/* ---------- Да-каналы ---------- */

private val YES_CHANNELS = listOf(
    "42-53", "3-60", "27-50", "29-46", "6-59", "2-14", "20-34", "10-34", "34-57", "5-15", "9-52",
)
/** Ворота да-каналов. */
private val YES_GATES = listOf(42, 3, 27, 29, 59, 14, 34, 5, 9)

/* ---------- Генератор ---------- */

/** Авторитеты Генератора / MG. */
private val GENERATOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SACRAL to ("sacral" to HOW_TO_DECIDE),
)

/** Моторы, соединённые с горлом, у MG. */
private val MG_THROAT_MOTORS = listOf(
    Center.SOLAR_PLEXUS to ("emotional" to "Солнечное сплетение в горло"),
    Center.HEART to ("ego" to "Эго в горло"),
    Center.ROOT to ("root" to "Корень в горло"),
)

/* ---------- базовые авторитеты по типу ---------- */

private val MANIFESTOR_AUTHORITIES = mapOf(
    Authority.EMOTIONAL to ("emotional" to HOW_TO_DECIDE),
    Authority.SPLENIC to ("splenic" to HOW_TO_DECIDE),
    Authority.EGO to ("ego" to HOW_TO_DECIDE),
)

/** Моторы Проявителя. */
private val MANIFESTOR_MOTORS = listOf(
    Center.SOLAR_PLEXUS to ("emotional" to "Чувства"),
    Center.HEART to ("ego" to "Воля"),
    Center.ROOT to ("root" to "Давление"),
)

/** Сакральные ворота и их подписи. */
private val SACRAL_GATES = listOf(
    5 to "Ритм",
    14 to "Ресурсы",
    29 to "Обещания",
    59 to "Близость",
    9 to "Детали",
    3 to "Новое",
    42 to "Развитие",
    27 to "Забота",
    34 to "Сила",
)

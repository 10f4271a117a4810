/*
 * Supplies the app's colors as theme-aware tokens plus a few fixed ones. Most tokens are getters
 * that call pick with a light and a dark value. Every read therefore reflects ThemeMode.dark at
 * that moment, and nothing is cached, so callers should read tokens when drawing rather than store
 * them. Side-dependent and per-center colors are chosen through small functions over the engine's
 * Side and Center types.
 */
package hd.app.theme

import androidx.compose.ui.graphics.Color
import hd.engine.Center
import hd.engine.Side

/**
 * Палитра приложения. Токены — пары (светлый hex / тёмный hex):
 * [pick] выбирает по [ThemeMode].
 */
object Palette {

    /**
     * The first argument is the light value and the second is the dark one; for example,
     * pick(0xFFFFFFFF, 0xFF121214) yields the second when ThemeMode.dark is true.
     */
    private fun pick(s: Long, d: Long): Color = Color(if (ThemeMode.dark) d else s)

    /**
     * This has the same value as the light gateText and stays fixed, so gateTextOnColor is one
     * color in both themes.
     */
    private val fixedGateTextOnColor: Color = Color(0xFF45434A)

    // ── общее ────────────────────────────────────────────────────────────────
    val background: Color      get() = pick(0xFFFFFFFF, 0xFF121214)

    // ── центры ───────────────────────────────────────────────────────────────
    val centerHead: Color      get() = pick(0xFF9B7BD4, 0xFFB49BE6)
    val centerAjna: Color      get() = pick(0xFF3E9E8F, 0xFF5CBCAD)
    val centerThroat: Color    get() = pick(0xFF8B6B4A, 0xFFB08E6A)
    val centerG: Color         get() = pick(0xFFDDA92E, 0xFFE6BE55)
    val centerHeart: Color     get() = pick(0xFFD2554A, 0xFFE8746A)
    val centerSpleen: Color    get() = pick(0xFF5E9A3A, 0xFF7DB85A)
    val centerSolar: Color     get() = pick(0xFFE07F2E, 0xFFEE9A55)
    val centerSacral: Color    get() = pick(0xFFC2477A, 0xFFDA6A98)
    val centerRoot: Color      get() = pick(0xFF5B84D6, 0xFF7B9CE6)

    // ── типы ─────────────────────────────────────────────────────────────────
    val typeProjector: Color   get() = pick(0xFF5B84D6, 0xFF7B9CE6) // = Корень
    val typeManifestor: Color  get() = pick(0xFFD2554A, 0xFFE8746A) // = Сердце
    val typeGenerator: Color   get() = pick(0xFFDDA92E, 0xFFE6BE55) // = G
    val typeMg: Color          get() = pick(0xFFE07F2E, 0xFFEE9A55) // = Солнечное сплетение
    val surface: Color         get() = pick(0xFFFFFFFF, 0xFF1C1C1F)
    val text: Color            get() = pick(0xFF1E1E22, 0xFFECECEE)
    val textMuted: Color       get() = pick(0xFF7A7870, 0xFF9A9AA0)
    val faint: Color           get() = pick(0xFFC4C2BD, 0xFF55555C)
    val outline: Color         get() = pick(0xFFE3E1DC, 0xFF2E2E33)
    val design: Color          get() = pick(0xFFD23C3C, 0xFFE8605A)
    /**
     * This is derived from design on each read, so it follows the theme: the current design color
     * at 70% alpha.
     */
    val design_0d7: Color      get() = design.copy(alpha = 0.7f)
    val personality: Color     get() = pick(0xFF1E1E22, 0xFFECECEE)
    val channelEmpty: Color    get() = pick(0xFFE9E6E0, 0xFF33333A)
    val bridge: Color          get() = pick(0xFF6F6C66, 0xFFB3B1AC)

    // ── парное сравнение ─────────────────────────────────────────────────────
    val personA: Color         get() = pick(0xFF3E6FD8, 0xFF6E9BFF)
    val personB: Color         get() = pick(0xFF2E9E5B, 0xFF52C27F)
    val personAPale: Color     get() = pick(0xFFD9E4FA, 0xFF25324F)
    val personBPale: Color     get() = pick(0xFFD5EEDF, 0xFF1F3A2A)
    /**
     * Returns a new five-element list on each access; in both themes its first two entries match
     * personA and personB.
     */
    val pentaPeople: List<Color> get() = listOf(
        pick(0xFF3E6FD8, 0xFF6E9BFF),
        pick(0xFF2E9E5B, 0xFF52C27F),
        pick(0xFFF08A3C, 0xFFF5A05E),
        pick(0xFFB08968, 0xFFC9A383),
        pick(0xFF8A5CC7, 0xFFA884E0),
    )
    /**
     * Has seven entries and is rebuilt on each access; indexing past six throws, so callers with
     * more series must wrap the index.
     */
    val chartColors: List<Color> get() = listOf(
        pick(0xFF3E6FD8, 0xFF6E9BFF),
        pick(0xFFF08A3C, 0xFFF5A05E),
        pick(0xFF8A5CC7, 0xFFA884E0),
        pick(0xFF2E9E5B, 0xFF52C27F),
        pick(0xFFC0395A, 0xFFE0607D),
        pick(0xFFB08968, 0xFFC9A383),
        pick(0xFF5AA7E0, 0xFF7DBDF0),
    )
    val pentaPlate: Color      get() = pick(0xFFD6D2C8, 0xFF3A3A42)
    val lines: Color           get() = pick(0xFFF0A05A, 0xFFD98C4A)
    val inverseChannel: Color  get() = pick(0xFFB7DDB2, 0xFF3F6E47)

    // ── пустые центры и гейты ────────────────────────────────────────────────
    val centerEmpty: Color     get() = pick(0xFFF0EFEC, 0xFF26262B)
    val centerEmptyEdge: Color get() = pick(0xFFD6D3CC, 0xFF3C3C43)
    val gateActive: Color      get() = pick(0xFF5E4B8B, 0xFF7B68B0)
    /**
     * Its light value equals gateTextOnColor, so the two tokens differ only in the dark theme.
     */
    val gateText: Color        get() = pick(0xFF45434A, 0xFFB8B8C0)
    // не зависит от темы
    val gateTextOnColor: Color get() = fixedGateTextOnColor

    // ── слайдер ──────────────────────────────────────────────────────────────
    val sliderTrack: Color     get() = pick(0xFFDEDBD5, 0xFF3A3A40)
    val sliderActive: Color    get() = pick(0xFFBDBAB3, 0xFFFFFFFF)

    // ── side ─────────────────────────────────────────────────────────────────
    fun side(s: Side): Color =
        if (s == Side.DESIGN) design else personality

    val designIcon: Color      get() = pick(0xFFE39A9A, 0xFF9E5A58)
    val personalityIcon: Color get() = pick(0xFF8E8D93, 0xFF8A8A92)
    /**
     * Any side other than DESIGN gets personalityIcon, mirroring how side picks between design and
     * personality.
     */
    fun sideIcon(s: Side): Color =
        if (s == Side.DESIGN) designIcon else personalityIcon

    // ── центры: цвета без учёта темы ─────────────────────────────────────────
    fun center(c: Center): Color = when (c) {
        // Ignores ThemeMode and does not match the centerX tokens above; several centers share a
        // color, for example HEAD and G, and HEART and SACRAL.
        Center.HEAD -> Color(0xFFF2D46B)
        Center.AJNA -> Color(0xFF8CC98A)
        Center.THROAT -> Color(0xFFC9A26B)
        Center.G -> Color(0xFFF2D46B)
        Center.HEART -> Color(0xFFE5715A)
        Center.SPLEEN -> Color(0xFFC9A26B)
        Center.SOLAR_PLEXUS -> Color(0xFFC9A26B)
        Center.SACRAL -> Color(0xFFE5715A)
        Center.ROOT -> Color(0xFFC9A26B)
    }
}

/*
 * Builds the home screen's branches of pills from a chart and draws them as an animated map over a
 * star field, or, with no chart, a bare star field with an add button. homeBranches turns the
 * engine chart and the close person into branches. HomeScreen caches those branches per chart and
 * close person, decides through homeScreenOpen which pills open for the current access, and hands
 * everything to HomeMap. HomeMap lays the branches on a ring around a hub sphere, and one
 * Animatable zoom cross-fades that ring into the open branch, whose pills placePills sets in two
 * columns and stagger fades in one after another. All animated drawing reads a HomeClock from
 * rememberClock, whose frame loop runs only while its active flag is set and paces itself through
 * the shared module-level pace object.
 */
package hd.app.screens

import kotlin.math.sin
import kotlin.math.cos
import kotlin.math.PI
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.CROWD_TABS
import hd.app.chart.GROUP_MODE_TABS
import hd.app.chart.INTIMACY_TABS
import hd.app.chart.MONEY_TABS
import hd.app.data.Engine
import hd.app.data.Features
import hd.app.data.Purchases
import hd.app.data.Quarter
import hd.app.data.SavedChart
import hd.app.theme.Palette
import hd.engine.Chart
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Id of the pair branch. HomeMap compares branch ids against it to send a tap to the close-person
 * offer, and homeScreenOpen checks the same value as a literal.
 */
const val HOME_PAIR = "pair"

/**
 * Multiplier on a sphere's radius that gives the half-side of its LiveSphere canvas, so a 100 px
 * radius draws into a 320 px square.
 */
private const val SPHERE_REACH = 1.6f

private const val STAR_DRIFT = 0.008f

/**
 * Per-branch scale on the ring radii, picked by index modulo the list size, so branch 7 reuses the
 * first factor of 1.06.
 */
private val RING_REACH = listOf(1.06f, 1f, 0.96f, 1f, 1.03f, 0.98f, 1f)

/** Chart tabs open without a subscription. */
internal val FREE_CHART_TABS = setOf("Детали", "Каналы и ворота", "Центры", "Переменные")

/** Money and intimacy tabs, shown under the "life" branch instead of "self". */
private val LIFE_TABS = MONEY_TABS + INTIMACY_TABS

private const val PACE_WINDOW = 90

private const val PACE_SLOW = 24L

private const val PACE_WARM = 3000L

private const val PACE_PAUSE = 250L

/**
 * Branch order here is the ring order in HomeMap. The "mind" branch is dropped through
 * listOfNotNull when Features.schemes is off, which shifts every later branch one slot. Self takes
 * the detail titles minus LIFE_TABS, so money and intimacy tabs appear only under "life". The pair
 * branch has a null hue, and hueOf draws it in pearl.
 */
fun homeBranches(chart: Chart, closeName: String?, choosesClose: Boolean = false): List<HomeBranch> = listOfNotNull(
        HomeBranch(
            "self", "Кто я", 0,
            (detailTitles(chart) - LIFE_TABS.toSet()).map { t ->
                HomePill(t, HomeTarget.Chart(null, t), t in FREE_CHART_TABS)
            } + (if (Features.voices)
                listOf(Quarter.title(chart), "Голоса ума").map {
                    // These wheel-mode pills pass no free flag, so their access follows HomePill's
                    // default and homeScreenOpen.
                    HomePill(it, HomeTarget.Chart(ChartMode.WHEEL, it))
                } else emptyList())
        ),
        HomeBranch("today", "Сегодня", 1, todayPills(closeName != null)),
        if (Features.schemes) HomeBranch(
            "mind", "Ум и тело", 2, orientationTabs()
                .map { HomePill(it, HomeTarget.Chart(ChartMode.ORIENTATION, it)) }
        ) else null,
        HomeBranch(
            "life", "Деньги и люди", 3,
            LIFE_TABS.map { HomePill(it, HomeTarget.Chart(null, it)) } +
                lifeTabs(Features.group, ChartMode.GROUP, GROUP_MODE_TABS) +
                lifeTabs(Features.group, ChartMode.CROWD, CROWD_TABS)
        ),
        homePair(closeName, choosesClose),
        HomeBranch(
            "years", "Жизненные циклы", 4,
            cycleTabs().map { (t, free) -> HomePill(t, HomeTarget.Cycles(t), free) }
        ),
        HomeBranch(
            "dream", "Сон", 6, DREAM_TABS.mapIndexed { i, t ->
                HomePill(
                    if (i == 0) "Карта сна" else t, HomeTarget.Dream(i),
                    free = i == 0
                )
            }
        )
    )

/** Today's pills; the pair and dream transit readings follow the weather tab. */
private fun todayPills(hasClose: Boolean): List<HomePill> = buildList {
    // Walks the full tab list in order. A pill is free only when its tab is also in
    // nowTabs(false), and the target keeps the original tab name even when the title is renamed.
    for (t in nowTabs(true)) {
        val title = when (t) {
            "Влияние погоды на меня" -> "Анализ влияния транзитов"
            "Сезоны" -> "Мои сезоны"
            else -> t
        }
        add(HomePill(title, HomeTarget.Now(t), t in nowTabs(false)))
        // Right after the weather tab come the extra transit pills: the pair one only when a close
        // person is known, the dream one always.
        if (t == "Влияние погоды на меня") {
            if (hasClose) add(HomePill("Анализ транзитов пары", HomeTarget.Pair(2)))
            add(HomePill("Транзиты моего сна", HomeTarget.Dream(DREAM_PORTALS_PAGE)))
        }
    }
}

/**
 * A disabled feature contributes no pills at all, not locked ones.
 */
private fun lifeTabs(on: Boolean, mode: ChartMode, tabs: List<String>): List<HomePill> =
    if (!on) emptyList() else tabs.map { HomePill(it, HomeTarget.Chart(mode, it)) }

/**
 * The title prefers the close person's name, then the prompt to choose one. Pill 0 is retitled and
 * pills 0 and 1 are free, so with three or more composite titles the rest need access.
 */
fun homePair(closeName: String?, choosesClose: Boolean): HomeBranch {
    val title = when {
        closeName != null -> "Я + $closeName"
        choosesClose -> "Выбрать близкого"
        else -> "Отношения"
    }
    return HomeBranch(
        HOME_PAIR, title, null,
        COMPOSITE_TITLES.mapIndexed { i, t ->
            HomePill(
                if (i == 0) "Карта пары" else t, HomeTarget.Pair(i),
                free = i <= 1
            )
        }
    )
}

/*
 * The home screen: the home map or the empty space, under a top bar with a
 * menu or back button and the title.
 */
@Composable
fun HomeScreen(
    chart: SavedChart?,
    close: SavedChart?,
    full: Boolean,
    // Id of the open map branch, if any.
    branchId: String?,
    onOpened: (String?) -> Unit,
    emptyState: Boolean,
    onMenu: () -> Unit,
    onNew: () -> Unit,
    onChart: () -> Unit,
    onSection: (HomeSection) -> Unit,
    onOffer: (HomeOffer) -> Unit,
    hidden: () -> Boolean = { false },
    zoom: Float? = null,
    onPill: (HomeTarget) -> Unit,
) {
    // Keyed on the saved chart's id alone, so the engine chart is rebuilt only when the id
    // changes.
    val engineChart = remember(chart?.id) { chart?.let { Engine.chart(it.moment.instant) } }
    val closeName = close?.name
    // With full access and no close selected, the branches let the user choose one.
    val choosesClose = full && close == null
    // A null engine chart yields an empty list, and the map is then replaced by the empty space.
    val branches = remember(engineChart, closeName, choosesClose) {
        engineChart?.let { homeBranches(it, closeName, choosesClose) }
    }.orEmpty()
    // Null when no branch is open or the id matches none. It decides both the header text and
    // whether the left button goes back or opens the menu.
    val title = branches.firstOrNull { it.id == branchId }?.title

    // hidden() is read inside the layer block, so toggling it changes only the layer's alpha and
    // keeps the map composed.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = if (hidden()) 0f else 1f }.background(HomeInk.back)) {
        if (chart != null && branches.isNotEmpty()) {
            // The open check binds full access and the close chart, so HomeMap only supplies the
            // branch and pill.
            HomeMap(
                branches = branches,
                open = { branch, pill -> homeScreenOpen(full, close, branch, pill) },
                pairwise = choosesClose,
                opened = branchId,
                onOpened = onOpened,
                idle = emptyState,
                onFoundation = onChart,
                onSection = onSection,
                initialZoom = zoom,
                // A branch with a pill that does not open offers a way to open it.
                offerFor = { branch ->
                    when {
                        // Example: with full access and no close chart, the pair branch's paid
                        // pills fail homeScreenOpen, so the branch gets CLOSE. Without full
                        // access, a live purchase source gives PURCHASES and otherwise SUBSCRIBE.
                        branch.pills.isEmpty() -> null
                        branch.pills.all { homeScreenOpen(full, close, branch, it) } -> null
                        full -> HomeOffer.CLOSE
                        Purchases.live != null -> HomeOffer.PURCHASES
                        else -> HomeOffer.SUBSCRIBE
                    }
                },
                onOffer = onOffer,
                onPill = onPill,
            )
        } else {
            EmptySpace(emptyState, onNew)
        }

        // Top bar: back when a branch is open, menu otherwise.
        Box(
            Modifier.fillMaxWidth().height(48.dp),
        ) {
            // Going back clears the open branch through onOpened(null) rather than touching the
            // map state directly.
            IconButton(onClick = { if (title != null) onOpened(null) else onMenu() }, modifier = Modifier.align(Alignment.CenterStart)) {
                if (title != null) {
                    Icon(Icons.Filled.ChevronLeft, "Назад", tint = HomeInk.text)
                } else {
                    Icon(Icons.Filled.Menu, "Меню", tint = HomeInk.text)
                }
            }
            Text(
                // Centered and padded past the button; a long title is cut with an ellipsis.
                text = title ?: "My Design",
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
                color = HomeInk.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One pace object at module level, shared by every clock that rememberClock creates, on the map
 * and on the empty space alike.
 */
private val pace = HomePace()

// Пункт открыт, если он бесплатный; иначе нужен requireChart, а для ветки «pair» ещё и карта.
private fun homeScreenOpen(
    requireChart: Boolean,
    chart: SavedChart?,
    branch: HomeBranch,
    pill: HomePill,
): Boolean = pill.free || (requireChart && (branch.id != "pair" || chart != null))

/** Общий цикл: линейное время для сферы и дискретное — для мигания звёзд. */
@Composable
private fun rememberClock(active: Boolean, startSphere: Float = 0f): HomeClock {
    // startSphere matters only on the first composition, because later calls keep the remembered
    // clock.
    val clock = remember { HomeClock(startSphere) }
    // The loop restarts whenever active changes. While inactive it does not run, so both clock
    // values stay frozen.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Сфера и мигание обновляются каждый со своим шагом, но от общего начального времени.
        val base = withFrameMillis { it } - (clock.sphere * 1000).toLong()
        // Both last-update times start at the base, so the first frame's gap includes the resumed
        // time and normally triggers both updates at once.
        var lastSphere = base
        var lastLight = base
        while (true) {
            withFrameMillis { frameMs ->
                val sphereDt = frameMs - lastSphere
                // The sphere advances only once pace.sphereStep milliseconds have passed, and pace
                // receives the real elapsed gap before the time is published.
                if (sphereDt >= pace.sphereStep) {
                    pace.onFrame(sphereDt)
                    lastSphere = frameMs
                    clock.sphere = (frameMs - base) / 1000f
                }
                // The star light has its own step but is measured from the same base, so the two
                // values stay on one timeline.
                if (frameMs - lastLight >= pace.lightStep) {
                    lastLight = frameMs
                    clock.light = (frameMs - base) / 1000f
                }
            }
        }
    }
    return clock
}

/**
 * Pill-shaped button with the colors swapped: text color as the fill, back color for the icon and
 * label.
 */
@Composable
private fun SpaceButton(text: String, icon: ImageVector? = null, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .clip(shape)
            .background(HomeInk.text)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(18.dp),
                tint = HomeInk.back
            )
        }
        Text(text, color = HomeInk.back, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Фон пустого экрана со звёздами и кнопка добавления карты. */
@Composable
private fun EmptySpace(active: Boolean, onAdd: () -> Unit) {
    // The stars twinkle only while active is true. Otherwise the clock stays still and the same
    // frame is drawn.
    val clock = rememberClock(active)
    val stars = remember { Stars() }
    val density = LocalDensity.current.density
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer { }) {
        stars.draw(this, clock.light, STAR_DRIFT, center, 1f, density)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        SpaceButton("Добавить карту", Icons.Filled.Add, onAdd)
    }
}

// Label-shade brush, cached together with the back color it was built from.
private var shadeFor = Color.Transparent
/**
 * Placeholder brush until the first drawLabelShade call builds one for the current back color.
 */
private var shadeBrush = Brush.radialGradient(listOf(Color.Transparent, Color.Transparent))

// A branch's color: its chart hue, or pearl when it has none.
private fun hueOf(b: HomeBranch): Color = b.hue?.let { Palette.chartColors[it] } ?: HomeInk.pearl

// A soft glow in the back color behind a label so it stays readable; the brush
// is rebuilt only when the back color changes.
private fun DrawScope.drawLabelShade(at: Offset, r: Float, alpha: Float) {
    // Fully or nearly faded shades are skipped. HomeMap passes 1 − zoom, so they vanish as a
    // branch opens.
    if (alpha < 0.02f) return
    val back = HomeInk.back
    // The gradient is rebuilt only when HomeInk.back differs from the cached color, not on every
    // frame.
    if (back != shadeFor) {
        shadeFor = back
        shadeBrush = unitGlow(
            0f to back.copy(alpha = 0.62f),
            0.55f to back.copy(alpha = 0.40f),
            1f to Color.Transparent,
        )
    }
    // The glow covers 80% of the given radius.
    drawGlow(shadeBrush, at, r * 0.80f, alpha)
}

// A clipped canvas square of side 2r around `center`. It draws only while
// `enabled` holds, handing `draw` the center in the square's own coordinates.
@Composable
private fun BoxScope.LiveSphere(
    center: Offset,
    r: Float,
    enabled: () -> Boolean,
    draw: DrawScope.(Offset) -> Unit,
) {
    // Rounding sets the canvas on whole pixels, and the remainder moves into the local center:
    // center (100.4, 200.6) with r 50 gives left 50, top 151 and local center (50.4, 49.6).
    val left = (center.x - r).roundToInt()
    val top = (center.y - r).roundToInt()
    val side = with(LocalDensity.current) { (2f * r).toDp() }
    Canvas(Modifier.offset { IntOffset(left, top) }.size(side).graphicsLayer { clip = true }) {
        // enabled is read at draw time, so a hidden sphere costs a cleared canvas, not a
        // recomposition.
        if (enabled()) draw(Offset(center.x - left, center.y - top))
    }
}

// ── Branch pills ─────────────────────────────────────────────────────────────

// Eased progress of item i of n, each item starting 0.05 later than the one before.
private fun stagger(e: Float, i: Int, n: Int): Float {
    // Progress is stretched so the last item also finishes at e = 1. With n = 5 and e = 0.5, item
    // 0 has t = 0.6 → 0.84, and item 4 has t = 0.4 → 0.64. The curve 1 − (1 − t)² is an ease-out.
    val rest = 1f - (e * ((n - 1) * 0.05f + 1f) - i * 0.05f).coerceIn(0f, 1f)
    return 1f - rest * rest
}

// Lays a branch's pills out in two columns, the first half left of the middle and
// the rest right of it. Pills near the middle row sit at the open core's edge,
// pills further out move inward toward the center line.
private fun placePills(
    b: HomeBranch,
    open: (HomePill) -> Boolean,
    m: HomeMetrics,
    measurer: TextMeasurer,
    style: TextStyle,
): List<PillSpot> {
    val dp = m.dp
    val count = b.pills.size
    // The left column takes the odd pill: 5 pills give 3 left and 2 right.
    val leftCount = (count + 1) / 2
    val rightCount = count / 2
    val midY = m.middle.y
    // The row step is 88dp at most, and less when the left column would not fit the region height.
    val gap = minOf(88 * dp, (m.regionH - 20 * dp) / maxOf(leftCount, 1))
    val even = leftCount == rightCount
    val outer = m.half - 6 * dp
    // The largest row distance from the middle, kept at least 1 so the division below cannot be by
    // zero.
    val spread = maxOf(1f, (leftCount - 1) / 2f * gap + if (even) gap * 0.18f else 0f)
    // Rows near the middle sit 12dp outside the open core.
    val inner = m.coreOpen + 12 * dp
    return b.pills.mapIndexed { index, pill ->
        val left = index < leftCount
        val row = if (left) index else index - leftCount
        // Even splits shift the two columns half a step apart.
        val y = (if (even) (if (left) -0.18f else 0.18f) * gap else 0f) +
            ((row - ((if (left) leftCount else rightCount) - 1) / 2f) * gap + midY)
        val dy = abs(y - midY)
        // Rows within 78dp of the middle keep the core distance. Further rows slide linearly
        // toward 16dp at the outermost row. With 3 left rows 88dp apart, the middle row stays at
        // the core and the outer rows reach 16dp.
        val reach = if (dy < 78 * dp) {
            inner
        } else {
            val least = 16 * dp
            least + (inner - least) * (1 - dy / spread).coerceIn(0f, 1f)
        }
        val on = open(pill)
        // Text width left after the distance from center, 22dp padding and, for a locked pill,
        // 16dp for the padlock.
        val textMax = outer - reach - 22 * dp - (if (on) 0f else 16 * dp)
        val box = measurePill(pill.title, on, textMax, measurer, style, dp)
        // The pill's inner side lands exactly at the reach distance from the center line.
        val away = reach + box.w / 2
        val center = Offset(if (left) m.cx - away else m.cx + away, y)
        val half = box.w / 2
        // The side facing the center, where the pill's connecting line ends.
        val edge = Offset(if (left) center.x + half else center.x - half, y)
        PillSpot(pill, on, center, box, edge)
    }
}

// A pill's size for its title: the text wrapped to textMax, 22dp of padding and, when closed,
// 16dp for the padlock.
private fun measurePill(text: String, on: Boolean, textMax: Float, measurer: TextMeasurer, style: TextStyle, dp: Float): PillBox {
    // The width bound is kept at least 1 px when the pill has no room left.
    val r = measurer.measure(text, style, maxLines = 3, constraints = Constraints(maxWidth = maxOf(1, textMax.toInt())))
    val textW = r.size.width.toFloat()
    // Width adds the padding and the lock space, height adds 14dp to the wrapped text, and the
    // bare text width is kept for the Text itself.
    return PillBox(textW + 22 * dp + (if (on) 0f else 16 * dp), r.size.height + 14 * dp, textW)
}

// A round, tappable text spot centered on `position`, scaled and faded by the
// given providers.
@Composable
private fun BoxScope.Spot(
    label: String, size: Dp, enabled: Boolean, fontSize: Float,
    position: () -> Offset, scale: () -> Float, fade: () -> Float,
    onClick: () -> Unit,
) {
    val source: MutableInteractionSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .offset {
                // Position is read in the layout phase, so a moving position only re-places the
                // box.
                val half = size.toPx() / 2
                val at: Offset = position()
                IntOffset((at.x - half).roundToInt(), (at.y - half).roundToInt())
            }
            .size(size)
            .graphicsLayer {
                // Scale and fade are read in the layer block, so zoom changes skip recomposition.
                val value: Float = scale()
                scaleX = value
                scaleY = value
                alpha = fade()
            }
            .clip(CircleShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = HomeInk.text,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = (fontSize + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = TextStyle(
                shadow = Shadow(
                    color = HomeInk.letterShade,
                    offset = Offset.Zero,
                    blurRadius = 12f,
                ),
            ),
        )
    }
}

/** Small padlock glyph for a locked pill. */
private val LOCK: ImageVector = outline(
    "M6.5 11h11v9h-11z",
    "M8.8 11V7.8a3.2 3.2 0 0 1 6.4 0V11",
)

/**
 * Pill centered on anchor at its measured size. A glow outline is drawn behind it, and it shows a
 * dimmed label with a padlock when locked. The text style here must match the style HomeMap
 * measures with, or the wrapped text no longer fits the box.
 */
@Composable
private fun BoxScope.GlowPill(
    text: String,
    pill: PillBox,
    unlocked: Boolean,
    glowColor: Color,
    glowMode: Int,
    clock: HomeClock,
    enabled: Boolean,
    anchor: () -> Offset,
    layerBlock: GraphicsLayerScope.() -> Unit,
    suppressed: () -> Boolean = { false },
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    Row(
        Modifier
            .offset {
                val p = anchor()
                IntOffset((p.x - pill.w / 2f).roundToInt(), (p.y - pill.h / 2f).roundToInt())
            }
            .size(width = with(density) { pill.w.toDp() }, height = with(density) { pill.h.toDp() })
            .graphicsLayer {
                // ModulateAlpha applies the layer alpha to each draw call instead of an offscreen
                // buffer, so layerBlock's stagger alpha fades glow, icon and text together.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                layerBlock()
            }
            .drawBehind {
                // The glow only follows the clock while unlocked and not suppressed.
                val light = if (unlocked && !suppressed()) clock.light else 0f
                // Locked pills are drawn unlit, and a zero light freezes the glow animation.
                glowOutline(glowColor, light, glowMode, lit = unlocked, dp = density.density)
            }
            .clip(RoundedCornerShape(50))
            .clickable(enabled = enabled) { onClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!unlocked) {
            Icon(
                LOCK,
                contentDescription = null,
                tint = HomeInk.text.copy(alpha = 0.45f),
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(12.dp),
            )
        }
        // The width is fixed to the measured text width so wrapping matches measurePill.
        Text(
            text,
            color = if (!unlocked) HomeInk.text.copy(alpha = 0.5f) else HomeInk.text,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 15.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(with(density) { pill.textW.toDp() }),
        )
    }
}

/**
 * The home map: the own chart as a turning sphere at the hub, the branches on a ring around it
 * and the sections below. An open branch shows its own sphere in the middle with its pills; a
 * pill that does not open hands the branch's offer on instead.
 */
@Composable
private fun HomeMap(
    branches: List<HomeBranch>,
    open: (HomeBranch, HomePill) -> Boolean,
    pairwise: Boolean,
    opened: String?,
    onOpened: (String?) -> Unit,
    idle: Boolean,
    onFoundation: () -> Unit,
    onSection: (HomeSection) -> Unit,
    initialZoom: Float?,
    offerFor: (HomeBranch) -> HomeOffer?,
    onOffer: (HomeOffer) -> Unit,
    onPill: (HomeTarget) -> Unit,
) {
    // The clock runs only while the map is idle.
    val clock = rememberClock(idle)
    val stars = remember { Stars() }
    val hubSphere = remember { Neuro(1, 140) }
    val branchSphere = remember { Neuro(2, 90) }
    val measurer = rememberTextMeasurer()
    val style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp)
    val branch = branches.firstOrNull { it.id == opened }
    // 0 shows the ring, 1 the open branch; the shown branch stays while the ring comes back.
    val zoom = remember { Animatable(initialZoom ?: if (branch != null) 1f else 0f) }
    // Holds the last opened branch so its sphere and pills can fade out while zoom returns to 0.
    // It is written during composition whenever a branch is open.
    var shown by remember { mutableStateOf(branch) }
    if (branch != null) shown = branch
    // Keyed on the id, so moving straight from one branch to another leaves zoom at 1 and swaps
    // the shown branch at once.
    LaunchedEffect(branch?.id) { zoom.animateTo(if (branch != null) 1f else 0f, tween(600)) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val dp = LocalDensity.current.density
        // Metrics are rebuilt only when the size or density changes.
        val m = remember(constraints.maxWidth, constraints.maxHeight, dp) {
            HomeMetrics(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), dp)
        }
        // Branch 0 sits at the top (−π/2) and the rest follow clockwise on screen in equal steps,
        // 2π/7 apart for seven branches.
        val spots = branches.mapIndexed { i, b ->
            val a = -PI.toFloat() / 2 + 2 * PI.toFloat() * i / branches.size
            val reach = RING_REACH[i % RING_REACH.size]
            b to m.hub + Offset(cos(a) * m.ringX * reach, sin(a) * m.ringY * reach)
        }
        Canvas(Modifier.fillMaxSize()) {
            stars.draw(this, clock.light, STAR_DRIFT, m.hub, 1f, dp)
            // Ring elements use 1 − zoom as their visibility: fully shown at 0 and gone at 1.
            val ring = 1f - zoom.value
            spots.forEach { (_, at) -> drawLabelShade(at, 42 * dp, ring) }
            HomeSection.entries.forEach { drawLabelShade(m.sectionAt(it), 36 * dp, ring) }
        }
        // The hub sphere draws only while the ring is at least partly visible.
        LiveSphere(m.hub, m.hubSphere * SPHERE_REACH, { zoom.value < 1f }) { c ->
            hubSphere.draw(this, c, m.hubSphere, clock.sphere, HomeInk.pearl, 1f - zoom.value, dp)
        }
        // An unlabeled tap target the size of the hub opens the foundation chart, and only while
        // no branch is open.
        Spot("", with(LocalDensity.current) { (2 * m.hubR).toDp() }, branch == null, 13f,
            { m.hub }, { 1f }, { 1f - zoom.value }, onFoundation)
        // Ring labels shrink to 70% and fade as zoom reaches 1. They become tappable again as soon
        // as the branch closes, before the animation ends.
        spots.forEach { (b, at) ->
            Spot(b.title, 88.dp, branch == null, 13f, { at }, { 1f - 0.3f * zoom.value }, { 1f - zoom.value }) {
                // Without a close person the pair branch asks for one first.
                if (pairwise && b.id == HOME_PAIR) onOffer(HomeOffer.CLOSE) else onOpened(b.id)
            }
        }
        HomeSection.entries.forEach { s ->
            Spot(s.title, 76.dp, branch == null, 12f, { m.sectionAt(s) }, { 1f }, { 1f - zoom.value }) { onSection(s) }
        }
        // Nothing below is drawn until a branch has been opened at least once.
        val b = shown ?: return@BoxWithConstraints
        val hue = hueOf(b)
        // The open flags serve as a remember key, so pills are re-placed when access changes even
        // though the open lambda is new on each composition.
        val ons = b.pills.map { open(b, it) }
        val pills = remember(b, m, ons) { placePills(b, { open(b, it) }, m, measurer, style) }
        val lines = remember(pills) { pills.map { SpotLine(m.middle, m.coreOpen, it.edge) } }
        // The branch sphere draws in the branch hue, with visibility equal to zoom.
        LiveSphere(m.middle, m.openSphere * SPHERE_REACH, { zoom.value > 0f }) { c ->
            branchSphere.draw(this, c, m.openSphere, clock.sphere, hue, zoom.value, dp)
        }
        Canvas(Modifier.fillMaxSize()) {
            // Each connecting line grows and fades in with its pill's stagger progress, in
            // half-alpha hue and a 1dp stroke.
            lines.forEachIndexed { i, line ->
                val k = stagger(zoom.value, i, lines.size)
                if (k > 0f) drawPath(line.at(k), hue.copy(alpha = 0.5f * k), style = Stroke(dp))
            }
        }
        // Pills are tappable only while their branch is actually open, not while they fade out. A
        // locked pill hands on the branch's offer.
        pills.forEachIndexed { i, spot ->
            GlowPill(
                spot.pill.title, spot.box, spot.on, hue, i, clock, enabled = branch != null,
                anchor = { spot.at }, layerBlock = { alpha = stagger(zoom.value, i, pills.size) },
            ) {
                if (spot.on) onPill(spot.pill.target) else offerFor(b)?.let(onOffer)
            }
        }
        // The bottom offer button appears only while a branch is open and offerFor returns an
        // offer for it.
        offerFor(b)?.takeIf { branch != null }?.let { offer ->
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) {
                SpaceButton(offer.text) { onOffer(offer) }
            }
        }
    }
}

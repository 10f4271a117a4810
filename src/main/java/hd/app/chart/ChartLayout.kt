/*
 * Lays out one chart screen in Compose: a header of side titles and optional icon toggles, one
 * main view, an optional share row and an optional summary list. ChartLayout picks the main view
 * from its mode flags in a fixed priority: orientation first, then wheel, then group or crowd, and
 * otherwise the bodygraph flanked by planet columns and variable arrows. A toggle appears only
 * when its callback is non-null, and taps are passed back through callbacks instead of being kept
 * as state here. Side visibility is read from the ChartView, so a hidden side's title is dimmed
 * and its column and arrows are replaced by empty space or left out.
 */
package hd.app.chart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.bodygraph.Bodygraph
import hd.app.bodygraph.Geometry
import hd.app.data.ChartView
import hd.app.data.PlanetRow
import hd.app.data.SideMode
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.Sizes
import hd.engine.Planet
import hd.engine.Side

private const val ARROWS_Y = 122.666664f
/**
 * Alpha used for a title or toggle icon in its off or hidden state; the on state always uses full
 * alpha.
 */
private const val HIDDEN_ALPHA = 0.3f
internal val GROUP_INSET = 7.dp

private val VARIABLE_GAP = 6.dp

private val ARROW_GAP = 6.dp

/**
 * Height of two stacked arrow slots with a gap, 15 * 2 + 6 = 36dp, used to centre the arrows
 * vertically when figures are off.
 */
private val ARROW_PAIR = 15.dp * 2 + ARROW_GAP
/**
 * Side of every square header toggle; the header spacers use the same width so the toggle slots
 * line up.
 */
private val TOGGLE_SIZE = 30.dp

/**
 * Builds the whole chart screen from the view and callbacks. If several mode flags are true, only
 * the first in the order orientation, wheel, group or crowd is shown. The tap on a gate is routed
 * through onGate with whatever detail each main view can supply.
 */
@Composable
fun ChartLayout(
    view: ChartView,
    modifier: Modifier = Modifier,
    onShownChange: ((SideMode) -> Unit)? = null,
    inverseMode: Boolean = false,
    onShare: (() -> Unit)? = null,
    onPillClick: (() -> Unit)? = null,
    pillTitle: String = "Транзиты",
    showSummary: Boolean = true,
    showChiron: Boolean = true,
    orientationMode: Boolean = false,
    onOrientationClick: (() -> Unit)? = null,
    wheelMode: Boolean = false,
    onWheelClick: (() -> Unit)? = null,
    groupMode: Boolean = false,
    onGroupClick: (() -> Unit)? = null,
    crowdMode: Boolean = false,
    onCrowdClick: (() -> Unit)? = null,
    figures: Boolean = true,
    smallFigures: Boolean = false,
    onPlanetClick: ((PlanetRow) -> Unit)? = null,
    onGate: (gate: Int, line: Int?, planet: Planet?, side: Side?) -> Unit = { _, _, _, _ -> },
) {

    // Counts the toggles on each side of the central SidesToggle. Two controls on one side push
    // the titles onto their own row below the toggles.
    val leftControls = listOfNotNull(onOrientationClick, onWheelClick).size
    val rightControls = listOfNotNull(onGroupClick, onCrowdClick).size
    val controlRows = maxOf(leftControls, rightControls)
    val twoRowHeader = controlRows > 1
    // The bodygraph side columns always use this gate-based handler. A supplied onPlanetClick
    // reaches only the orientation view, through planetClick.
    val gatePlanetClick: (PlanetRow) -> Unit =
        { row -> onGate(row.gate, row.line, row.planet, row.side) }
    val planetClick = onPlanetClick ?: gatePlanetClick

    // Both titles call onShownChange with the mode after flipping that side. The tap is taken even
    // when onShownChange is null, but then it does nothing.
    val designTitle: @Composable (Modifier) -> Unit = { m ->
        SideTitle(
            "Дизайн",
            Side.DESIGN,
            view.shows(Side.DESIGN),
            m,
            onClick = { onShownChange?.invoke(view.mode.toggle(Side.DESIGN, inverseMode)) }
        )
    }
    val personalityTitle: @Composable (Modifier) -> Unit = { m ->
        SideTitle(
            "Личность",
            Side.PERSONALITY,
            view.shows(Side.PERSONALITY),
            m,
            onClick = { onShownChange?.invoke(view.mode.toggle(Side.PERSONALITY, inverseMode)) }
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = Sizes.chartMax),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // In one-row mode the weighted titles fill the edges and the toggles sit between them. In
        // two-row mode the row holds only toggles and is centred.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (twoRowHeader) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!twoRowHeader) designTitle(Modifier.weight(1f))
            // Pads the shorter side with empty toggle-sized slots so the SidesToggle stays in the
            // middle. For example, orientation, wheel and crowd give left=2 and right=1, so this
            // repeat(-1) draws nothing and the later repeat(1) adds one spacer after crowd. A
            // negative count makes repeat do nothing.
            repeat(rightControls - leftControls) { Spacer(Modifier.width(TOGGLE_SIZE)) }
            if (onOrientationClick != null) OrientationToggle(orientationMode, onOrientationClick)
            if (onWheelClick != null) WheelToggle(wheelMode, onWheelClick)
            if (onShownChange != null)
                SidesToggle(view.shown, onClick = { onShownChange(view.mode.next(inverseMode)) })
            if (onGroupClick != null) GroupToggle(groupMode, onGroupClick)
            if (onCrowdClick != null) CrowdToggle(crowdMode, onCrowdClick)
            repeat(leftControls - rightControls) { Spacer(Modifier.width(TOGGLE_SIZE)) }
            if (!twoRowHeader) personalityTitle(Modifier.weight(1f))
        }

        // The smaller gap below a two-row header makes up for the 4dp spacer already added above
        // the titles.
        if (twoRowHeader) {
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                designTitle(Modifier.weight(1f))
                personalityTitle(Modifier.weight(1f))
            }
            Spacer(Modifier.height(2.dp))
        } else {
            Spacer(Modifier.height(8.dp))
        }

        if (orientationMode) {
            // The same handler is used for both planet taps and hovers.
            OrientationSchemes(view, onSelect = planetClick, onHover = planetClick)
        } else if (wheelMode) {
            // The wheel shows its arrows only when it can be toggled off again, and it reports a
            // bare gate number.
            GateWheel(
                view,
                arrows = onWheelClick != null,
                onGate = { g -> onGate(g, null, null, null) }
            )
        } else if (groupMode || crowdMode) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // ChartLayoutContent returns a function that is called here with the
                // BoxWithConstraints scope, so that it can read the available width.
                ChartLayoutContent(view, showChiron, onGate, groupMode)(this)
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Bodygraph geometry is laid out on a grid 352 units wide
                val span = maxWidth - Sizes.column * 2
                // Height follows from width by a fixed ratio, so the graph scales with the screen.
                // The optional figures row above it is also a fixed fraction of span.
                val gridHeight = span * 1.7460227f
                val rowHeight = if (figures) span * 0.1903409f else 0.dp
                // Size in dp of one grid unit, used to place the variables at fixed grid x and y
                // positions over the graph.
                val unit = span / Geometry.VIEW_W
                // Screen x of grid x 132 and 220, measured from the box's left edge after the
                // design column.
                val inArrowLeft = Sizes.column + unit * 132f
                val inArrowRight = Sizes.column + unit * 220f
                // Without figures, the top is set so that a 36dp arrow pair is centred on grid y
                // 116.27. With figures, the variables start at the top of the box, inside the band
                // reserved by rowHeight.
                val variableTop = if (figures) 0.dp else unit * 116.26666f - ARROW_PAIR / 2

                // The row's height includes rowHeight because the bodygraph is pushed down by that
                // padding and would otherwise be clipped at the bottom.
                Row(
                    modifier = Modifier.height(gridHeight + rowHeight),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The design column always takes the left slot, a planet column or an equal
                    // spacer, so the bodygraph keeps its x position when a side is hidden.
                    SideColumn(view, Side.DESIGN, showChiron, gatePlanetClick)
                    Bodygraph(
                        view,
                        Modifier
                            .padding(top = rowHeight)
                            .size(span, gridHeight),
                        onGate = { g -> onGate(g, null, null, null) }
                    )
                    SideColumn(view, Side.PERSONALITY, showChiron, gatePlanetClick)
                }

                if (view.shows(Side.DESIGN)) {
                    // With TopEnd alignment, an end padding of maxWidth - inArrowLeft + gap places
                    // the block's right edge 6dp left of grid x 132.
                    Variables(
                        view, Side.DESIGN, figures, smallFigures,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(
                                end = maxWidth - inArrowLeft + VARIABLE_GAP,
                                top = variableTop
                            )
                    )
                }
                if (view.shows(Side.PERSONALITY)) {
                    // With TopStart alignment, the block's left edge sits 6dp right of grid x 220,
                    // mirroring the design side.
                    Variables(
                        view, Side.PERSONALITY, figures, smallFigures,
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(
                                start = inArrowRight + VARIABLE_GAP,
                                top = variableTop
                            )
                    )
                }
            }
        }

        // The share row exists only when sharing is offered. With a second pill, both buttons are
        // centred 8dp apart; alone, the share pill sits at the right end.
        if (onShare != null) {
            val twoButtons = onPillClick != null
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = if (twoButtons)
                    Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
                else
                    Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (onPillClick != null) {
                    Pill(pillTitle, icon = null, onClick = onPillClick)
                }
                SharePill(onShare)
            }
        }

        // The summary is laid out in the same column, below the main view and the share row.
        if (showSummary) {
            Spacer(Modifier.height(20.dp))
            Summary(view.summary)
        }
    }
}

/**
 * Draws the planet column for a shown side, or a blank of the same column width for a hidden one,
 * so neighbouring layout does not shift.
 */
@Composable
internal fun SideColumn(
    view: ChartView,
    side: Side,
    showChiron: Boolean,
    onPlanetClick: (PlanetRow) -> Unit,
) {
    if (view.shows(side)) {
        PlanetColumn(view, side, includeChiron = showChiron, onRow = onPlanetClick)
    } else {
        Spacer(Modifier.width(Sizes.column))
    }
}

/**
 * Title text aligned to its side's outer edge: design to the start, personality to the end. It
 * uses the side's palette colour, dimmed when the side is hidden, and is clickable only when
 * onClick is given.
 */
@Composable
fun SideTitle(
    title: String,
    side: Side,
    shown: Boolean,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (side == Side.DESIGN) Alignment.Start else Alignment.End,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            title,
            modifier = if (onClick != null) Modifier.noRipple(onClick) else Modifier,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Palette.side(side).copy(alpha = if (shown) 1f else HIDDEN_ALPHA)
        )
    }
}

/**
 * Clickable with no visual press indication. The interaction source is remembered so it survives
 * recomposition, which is why this must be called from a composable.
 */
@Composable
fun Modifier.noRipple(onClick: () -> Unit): Modifier {

    val interaction = remember { MutableInteractionSource() }
    return clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

/**
 * Stacks one side's outer and inner arrows, with figures and captions between them when figures
 * are on. Alignment goes toward the bodygraph: end for design, start for personality.
 */
@Composable
private fun Variables(
    view: ChartView,
    side: Side,
    figures: Boolean,
    smallFigures: Boolean,
    modifier: Modifier,
) {
    val (outer, inner) = view.arrows(side)
    Column(
        modifier = modifier,
        horizontalAlignment = if (side == Side.DESIGN) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(if (figures) 4.dp else ARROW_GAP)
    ) {
        VariableArrow(outer, side)
        if (figures) {
            VariableFigures(outer, side, smallFigures)
            VariableCaptions(side, smallFigures)
            VariableFigures(inner, side, smallFigures)
        }
        VariableArrow(inner, side)
    }
}

/**
 * Label and value pairs in list order; labels take a fixed 104dp column so all values start at the
 * same x.
 */
@Composable
fun Summary(summary: List<Pair<String, String>>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for ((k, v) in summary) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    k,
                    color = Palette.textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.width(104.dp)
                )
                Text(v, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * The two head halves show design and personality visibility independently; one tap asks the
 * caller for the next side mode.
 */
@Composable
private fun SidesToggle(shown: Set<Side>, onClick: () -> Unit) {
    HeadToggle(
        Palette.design, shown.contains(Side.DESIGN),
        Palette.personality, shown.contains(Side.PERSONALITY),
        onClick
    )
}

/**
 * The orientation, wheel, group and crowd toggles share one shape: a 24dp icon in a 30dp tap box,
 * tinted at full alpha when on and at HIDDEN_ALPHA when off.
 */
@Composable
private fun OrientationToggle(on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(TOGGLE_SIZE).noRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Marks.painter("orientation"),
            contentDescription = "Базовая ориентация",
            tint = Palette.text.copy(alpha = if (on) 1f else HIDDEN_ALPHA),
            modifier = Modifier.size(24.dp)
        )
    }
}

@Composable
private fun WheelToggle(on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(TOGGLE_SIZE).noRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Marks.painter("wheel"),
            contentDescription = "Колесо ворот",
            tint = Palette.text.copy(alpha = if (on) 1f else HIDDEN_ALPHA),
            modifier = Modifier.size(24.dp)
        )
    }
}

@Composable
private fun GroupToggle(on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(TOGGLE_SIZE).noRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Marks.painter("group"),
            contentDescription = "Семья и коллектив",
            tint = Palette.text.copy(alpha = if (on) 1f else HIDDEN_ALPHA),
            modifier = Modifier.size(24.dp)
        )
    }
}

@Composable
private fun CrowdToggle(on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(TOGGLE_SIZE).noRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Marks.painter("crowd"),
            contentDescription = "Большая группа",
            tint = Palette.text.copy(alpha = if (on) 1f else HIDDEN_ALPHA),
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * Two icons drawn over the same centred box make up one head. Each half takes its own colour and
 * on or off alpha, and a single tap on the box fires onClick.
 */
@Composable
fun HeadToggle(
    leftColor: Color,
    leftOn: Boolean,
    rightColor: Color,
    rightOn: Boolean,
    onClick: () -> Unit,
) {

    Box(
        Modifier.size(TOGGLE_SIZE).noRipple(onClick),
        contentAlignment = Alignment.Center
    ) {
        // Each half of the head is drawn as its own icon over the same box
        val head: @Composable (String, Color, Boolean) -> Unit = { name, color, on ->
            Icon(
                Marks.painter(name), null,
                tint = color.copy(alpha = if (on) 1f else HIDDEN_ALPHA),
                modifier = Modifier.size(24.dp)
            )
        }
        // The right half is drawn after the left, so it lies on top wherever the two icons
        // overlap.
        head("head_left", leftColor, leftOn)
        head("head_right", rightColor, rightOn)
    }
}

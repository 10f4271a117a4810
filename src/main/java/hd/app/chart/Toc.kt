/*
 * Builds a scrolling page with a table of contents: collapsible heads register as entries in a
 * shared Toc, and a rail of shape marks at the right edge shows them and jumps between them.
 * TocPage owns the scroll state and the saveable open section and item ids, creates the Toc and
 * provides it through LocalToc; tocHead registers each head and reports its position through
 * place, while TocBody turns heads nested in a section into its items. Positions are stored
 * relative to the scrolled content, which placeContent fixes on the first layout pass and then
 * uses to fill in entries placed earlier. Rail lays out rail(), shape() and current() on every
 * composition, and a touch released on a mark calls open(), which updates the open ids and starts
 * reveal's frame-by-frame scroll.
 */
package hd.app.chart

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Оглавление: верхние записи (разделы) и записи внутри раздела
 * (пункты ленты). Открытый раздел разворачивается в ленту своих
 * пунктов. Порядок записей — по их позиции в содержимом.
 */
class Toc(
    private val scroll: ScrollState,
    private val scope: CoroutineScope,
    group: MutableState<String?>,
    leaf: MutableState<String?>,
) {
    /** Зарегистрированные записи по id. */
    val entries = mutableStateMapOf<String, TocEntry>()

    /** Показывать оглавление, даже если ни один раздел не открыт. */
    var always by mutableStateOf(false)

    /** Открытый раздел. */
    var group: String? by group

    /** Открытый пункт внутри раздела. */
    var leaf: String? by leaf

    /**
     * Never reset, so when tocHead re-creates an entry because its title changed, the replacement
     * takes a fresh, larger number.
     */
    private var seq = 0 // позиция регистрации = порядок при равной y
    /**
     * The rail appears once a section is open or a TocAlwaysShown is in composition, but stays
     * hidden while no head has registered.
     */
    val shown get() = (group != null || always) && entries.isNotEmpty()

    /**
     * Creates the entry but does not register it; tocHead puts it into entries inside a
     * DisposableEffect.
     */
    fun entry(id: String, title: String, group: String?) =
        TocEntry(id, title, group, seq++)

    /**
     * Sections are matched against group and items against leaf; both hold full ids of the form
     * "section/key" for items.
     */
    fun isOpen(e: TocEntry) =
        (if (e.group == null) group else leaf) == e.id

    /** Тап по записи: открытую закрыть, закрытую открыть и прокрутить к ней. */
    fun toggle(e: TocEntry) {
        // Closing a section also clears leaf, so reopening it later starts with no item selected;
        // closing an item leaves its section open.
        if (isOpen(e)) {
            if (e.group == null) { group = null; leaf = null }
            else leaf = null
        } else open(e)
    }

    /** Открывает запись (и её раздел) и прокручивает к ней. */
    fun open(e: TocEntry) {
        // Opening an item also opens its section, so rail() lists the item's siblings; opening a
        // section drops any selected item.
        if (e.group == null) { group = e.id; leaf = null }
        else { group = e.group; leaf = e.id }
        // reveal re-reads the entry's position every frame, so content that changes size after
        // this state change is still tracked.
        reveal(e)
    }

    /**
     * Лента: разделы по порядку, а под открытым разделом — его пункты.
     */
    fun rail(): List<TocEntry> {
        // Reading the snapshot map here makes a composing caller recompose when heads register or
        // leave; ORDER also reads each y state.
        val all = entries.values.toList()
        return all.filter { it.group == null }.sortedWith(ORDER)
            .flatMap { head ->
                listOf(head) + if (head.id == group)
                    // Only the open section contributes its items. Example: sections A, B, C with
                    // B open and items b1, b2 give A, B, b1, b2, C.
                    all.filter { it.group == head.id }
                        .sortedWith(ORDER) else emptyList()
            }
    }

    /** Номер фигуры записи: по позиции раздела и пункта в нём. */
    fun shape(e: TocEntry): Int {
        val all = entries.values.toList()
        val head = all.filter { it.group == null }
            .sortedWith(ORDER)
        if (e.group == null)
            // A section's shape is its position among sections, wrapping every SHAPES (6), so the
            // seventh section reuses shape 0; an entry not found counts as position 0.
            return head.indexOf(e).coerceAtLeast(0) % SHAPES
        // Items continue the count from their section: a section at index 2 gives its first item 3
        // (diamond) and its second 4, while a section at index 5 gives its first item 0.
        var n = head.indexOfFirst { it.id == e.group }
            .coerceAtLeast(0) + 1
        n += all.filter { it.group == e.group }.sortedWith(ORDER)
            .indexOf(e).coerceAtLeast(0)
        return n % SHAPES
    }

    /**
     * Текущая запись по позиции прокрутки: последняя из [list], чья y
     * уже пройдена с запасом [slack]. В самом низу страницы предпочитается
     * открытая запись, лежащая ниже текущей позиции.
     */
    fun current(list: List<TocEntry>, slack: Float): TocEntry? {
        val y = scroll.value
        // Scans in the order of list, not by y, keeping the last entry whose top is no more than
        // slack below the viewport top; entries without a y never match.
        val last = list.lastOrNull { it.y?.let { t -> t <= y + slack } == true }
        // At the end of the scroll range, lower entries can never reach the viewport top, so an
        // open entry below the offset is preferred. Example: maxValue 900, slack 8, scroll 895 and
        // an open item at y 1100 picks that item.
        val bottom = y >= scroll.maxValue - slack
        val deep = if (bottom) list.lastOrNull(::isOpen)
            ?.takeIf { it.y != null && it.y!! > y } else null
        return deep ?: last
    }

    /** Запоминает координаты записи и её y относительно содержимого. */
    fun place(e: TocEntry, c: LayoutCoordinates) { e.coords = c; e.y = yOf(c) }

    /**
     * Задаёт систему координат содержимого (только первый раз) и
     * пересчитывает y уже размещённых записей.
     */
    fun placeContent(c: LayoutCoordinates) {
        // Only the first coordinates are kept; later onGloballyPositioned calls return here, and
        // every y stays relative to that layout.
        if (content != null) return
        content = c
        // Entries placed before the content was known got a null y from yOf; this pass fills them
        // in.
        entries.values.forEach { e -> e.coords?.let { place(e, it) } }
    }

    /** y точки [c] в координатах содержимого; null, если что-то не прикреплено. */
    private fun yOf(c: LayoutCoordinates): Float? {
        val c0 = content ?: return null
        // A null result sorts the entry last in ORDER and keeps it out of current().
        if (!c.isAttached || !c0.isAttached) return null
        // Maps the entry's top-left corner into the content layout, giving the distance from the
        // top of the scrolled content that current() and reveal compare with scroll.value.
        return c0.localPositionOf(c, Offset.Zero).y
    }

    private var follow: Job? = null
    private var content: LayoutCoordinates? = null

    /**
     * Плавно докручивает к записи, каждый кадр перечитывая её позицию,
     * пока она не устоится или не выйдет время.
     */
    private fun reveal(e: TocEntry) {
        // Only one follow runs at a time: a new open cancels the previous loop.
        follow?.cancel()
        follow = scope.launch {
            // scrollBy is only available inside this block, which runs the whole follow as one
            // scroll operation.
            scroll.scroll {
                // Times come from the frame clock, so each pass of the loop takes one frame and
                // the first measurement already waits for the next frame.
                val start = withFrameMillis { it }
                var quiet = 0
                var elapsed = withFrameMillis { it } - start
                while (elapsed <= FOLLOW_MS) {
                    // The target is read again every frame because content above the entry may
                    // still be changing size, and it is clamped to the scroll range so an entry
                    // near the end stops at maxValue.
                    e.coords?.let { coords ->
                        yOf(coords)?.let { y ->
                            val by = (y.coerceIn(0f, scroll.maxValue.toFloat())
                                - scroll.value)
                            // Before SETTLE_MS (300 ms) the loop keeps watching even when on
                            // target, so a late layout shift is still followed.
                            val settled = elapsed > SETTLE_MS
                            // quiet is not reset while waiting for the settle time, so once past
                            // 300 ms a single still frame can end the follow if four were already
                            // counted.
                            if (abs(by) < 1f) {
                                // несколько кадров подряд на месте — готово
                                if (++quiet >= 4 && settled) return@scroll
                            } else {
                                quiet = 0
                                // Far targets are approached by a quarter of the remaining
                                // distance per frame, and near ones (under 6 px) in one step.
                                // Example: 400 px away moves 100, then 75, then 56.25.
                                scrollBy(if (abs(by) < 6f) by
                                    else by * 0.25f)
                            }
                        }
                    }
                    // The loop ends after FOLLOW_MS (1500 ms) even if the target was never
                    // reached, for example while the entry stays detached.
                    elapsed = withFrameMillis { it } - start
                }
            }
        }
    }

    private companion object {
        const val SETTLE_MS = 300L
        const val FOLLOW_MS = 1500L
        /**
         * Entries with no y yet sort after all placed ones, and equal y values fall back to
         * registration order.
         */
        val ORDER = compareBy<TocEntry>({ it.y ?: Float.MAX_VALUE }, { it.seq })
    }
}

private const val TITLE_MARKS = false

/**
 * Null outside TocPage and inside an item's body; tocHead then falls back to a local fold state.
 */
val LocalToc = compositionLocalOf<Toc?> { null }

/**
 * Id of the enclosing section, provided by TocBody; a non-null value makes a head an item of that
 * section.
 */
private val LocalTocGroup = compositionLocalOf<String?> { null }

@Composable
fun TocAlwaysShown() {
    val toc = LocalToc.current ?: return
    // Keyed on toc, so the flag is set while this composable is in composition and cleared when it
    // leaves or the Toc changes.
    DisposableEffect(toc) {
        toc.always = true
        onDispose { toc.always = false }
    }
}

@Composable
fun tocHead(key: String, title: String): TocHead {
    val toc = LocalToc.current
    val foldsOpen = LocalFoldsOpen.current

    // Without a Toc the head is a plain fold: a saved open flag keyed by key, starting from
    // LocalFoldsOpen, toggled locally, with no shape.
    if (toc == null) {
        val open = rememberSaveable(key) { mutableStateOf(foldsOpen) }
        return TocHead(key, false, open.value, { open.value = !open.value }, Modifier.foldStart(key), null)
    }

    val parent = LocalTocGroup.current
    // An item's key "a" under section "s" becomes "s/a", so equal keys in different sections don't
    // clash.
    val fullKey = if (parent != null) "$parent/$key" else key
    // A new entry, with a new seq, is made only when toc, id or title change.
    val entry = remember(toc, fullKey, title) { toc.entry(fullKey, title, parent) }
    DisposableEffect(toc, entry) {
        toc.entries[fullKey] = entry
        // remove(key, value) drops the slot only if it still holds this entry, so a replacement
        // registered under the same id survives the old one's disposal.
        onDispose { toc.entries.remove(fullKey, entry) }
    }
    // derivedStateOf re-runs shape() when the map or any y it reads changes, and recomposes this
    // head only if the number changes.
    val mark by remember(toc, entry) { derivedStateOf { toc.shape(entry) } }
    // LocalFoldsOpen forces the head open whatever the Toc state is, but its toggle still changes
    // the Toc.
    val group = parent == null
    return TocHead(
        fullKey,
        group,
        foldsOpen || toc.isOpen(entry),
        { toc.toggle(entry) },
        Modifier.foldStart(fullKey, false, true).onGloballyPositioned { toc.place(entry, it) },
        mark,
    )
}

/**
 * Nesting goes two levels deep: a section's body makes inner heads its items, while an item's body
 * hides the Toc, so deeper heads become plain folds not shown on the rail.
 */
@Composable
fun TocBody(head: TocHead, content: @Composable () -> Unit) {
    val toc = LocalToc.current
    if (toc == null) {
        content()
    } else if (head.group) {
        CompositionLocalProvider(LocalTocGroup provides head.id) { content() }
    } else {
        CompositionLocalProvider(LocalToc provides null) { content() }
    }
    // Runs in every case, after the content, with the same id that tocHead passed to foldStart.
    FoldEnd(head.id)
}

@Composable
fun TocTitle(
    text: String,
    index: Int?,
    expanded: Boolean,
    style: TextUnit,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    max: Float = 2.05f,
) {
    val box = remember { mutableStateOf<Rect?>(null) }
    // Expanded titles get the full outline colour, others a colour halfway between background and
    // outline.
    val mark = if (expanded) Palette.outline else lerp(Palette.background, Palette.outline, 0.50f)
    // getBoundingBox(0) needs a character at offset 0, which is why empty text stores null.
    Text(
        text = text,
        modifier = modifier.drawBehind {
            // Marks beside titles are switched off by TITLE_MARKS.
            if (!TITLE_MARKS) return@drawBehind
            val shape = index ?: return@drawBehind
            // The first character's box comes from onTextLayout, so nothing is drawn before the
            // first layout.
            val first = box.value ?: return@drawBehind
            // Mark width follows the font size: 20.5 sp text with max 2.05 gives a mark 10 sp
            // across, in pixels.
            val across = style.toPx() / max
            // The mark sits in the start padding, moved back right by MARK_SHIFT; shapes 0 and 1
            // are shifted 2 dp down and up.
            val spot = Offset(
                first.left - padding.toPx() + MARK_SHIFT.toPx(),
                first.center.y + (MARK_NUDGE[shape] ?: 0.dp).toPx(),
            )
            glowMark(titlePath(shape, spot, across, MARK_STUB.toPx()), mark)
        },
        color = Palette.text,
        fontSize = style,
        fontWeight = fontWeight,
        onTextLayout = { box.value = if (text.isEmpty()) null else it.getBoundingBox(0) },
    )
}

/**
 * Lets drawing spill one full width to either side, such as a title mark in the padding, while the
 * top and bottom stay clipped to the node's height.
 */
fun Modifier.tocClip(): Modifier = drawWithContent {
    clipRect(left = -size.width, right = size.width * 2) {
        this@drawWithContent.drawContent()
    }
}

@Composable
fun TocPage(
    gap: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // group and leaf survive configuration changes; the Toc itself is rebuilt around the restored
    // state objects.
    val group = rememberSaveable { mutableStateOf<String?>(null) }
    val leaf = rememberSaveable { mutableStateOf<String?>(null) }
    val toc = remember(scroll, scope) { Toc(scroll, scope, group, leaf) }
    // The end padding widens to make room for the rail as soon as any head registers, even while
    // the rail is hidden.
    val end = if (toc.entries.isNotEmpty()) RAIL_SPACE else PAGE_PADDING
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        CompositionLocalProvider(LocalToc provides toc) {
            // onGloballyPositioned sits after verticalScroll, so it reports the scrolled content
            // layout that entry positions are measured against.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .onGloballyPositioned { toc.placeContent(it) }
                    .padding(start = PAGE_PADDING, top = PAGE_PADDING, end = end, bottom = PAGE_PADDING),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
        // The rail is drawn over the content in the same Box, fading in over 200 ms and out over
        // 160 ms whenever shown flips.
        AnimatedVisibility(
            visible = toc.shown,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(160)),
        ) { Rail(toc) }
    }
}

@Composable
private fun Rail(toc: Toc) {
    val entries = toc.rail()
    val d = LocalDensity.current
    val hover = remember { mutableStateOf<Int?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The full height available to the rail.
        val house = constraints.maxHeight.toFloat()
        val gap = with(d) { GROUP_GAP.toPx() }

        // Heights per mark, + breathing room before each main heading.
        val cells = entries.mapIndexed { i, e ->
            val y = if (i > 0 && e.group == null) gap else 0f
            // Each pair holds the gap before the mark (10 dp before every section but the first)
            // and then the slot height (28 dp for sections, 22 for items).
            val x = with(d) { (if (e.group == null) BIG_SLOT else SMALL_SLOT).toPx() }
            y to x
        }
        // Destructuring takes each pair in order, gap then slot. Example: A, open B with b1 and
        // b2, then C gives 28 + 38 + 22 + 22 + 38 = 148 dp.
        val body = cells.sumOf { (x, y) -> (x + y).toDouble() }.toFloat()
        val margin = with(d) { RAIL_MARGIN.toPx() }
        // Shrinks every slot and gap by one factor when the stack wouldn't fit between two 12 dp
        // margins, and never enlarges them. Example: 148 dp of marks in 100 dp gives u = 76/148 ≈
        // 0.51.
        val u = if (body <= 0f) 1f else min(1f, (house - margin * 2) / body)

        // mid holds each mark's centre from the top of the stack, gap first and then half the
        // slot; with u = 1 the example gives 14, 52, 77, 99 and 134 dp.
        var at = 0f
        val mid = cells.map { (x, y) ->
            val v = at + (x + y / 2) * u
            at += (x + y) * u
            v
        }
        val low = body * u
        // low is the scaled stack height, and top centres it vertically in the rail.
        val top = (house - low) / 2

        // Only rail entries are searched, so an item in a closed section can't be highlighted.
        val current = toc.current(entries, with(d) { CURRENT_SLACK.toPx() })
        // pointerInput(Unit) starts its gesture loop once; these holders let it read the latest
        // mid and entries after each recomposition.
        val nudgeHost = rememberUpdatedState<(Float) -> Int?> { y -> mid.indices.minByOrNull { abs(mid[it] - y) } }
        val open = rememberUpdatedState<(Int) -> Unit> { i -> entries.getOrNull(i)?.let { toc.open(it) } }

        val shape = entries.map { toc.shape(it) }
        val idle = Palette.textMuted
        val choose = lerp(idle, Palette.outline, 0.5f)
        val now = Palette.text
        // The canvas is exactly the stack's size and is offset by top, so pointer and drawing y
        // share the coordinates of mid.
        Canvas(Modifier.align(Alignment.TopEnd).offset { IntOffset(0, top.roundToInt()) }.padding(end = RAIL_EDGE).size(width = RAIL_WIDTH - RAIL_EDGE, height = with(d) { low.toDp() }).pointerInput(Unit) {
            awaitEachGesture {
                // The first down picks the nearest mark, drags keep re-picking, and release opens
                // the last picked mark.
                val first = awaitFirstDown()
                var seen: Int? = null
                // hover is written only when the nearest mark changes, not on every move event.
                fun nudge(y: Float) {
                    val next = nudgeHost.value(y)
                    if (next != seen) {
                        seen = next
                        hover.value = next
                    }
                }
                nudge(first.position.y)
                first.consume()
                while (true) {
                    val event = awaitPointerEvent()
                    event.changes.forEach {
                        // Released pointers are ignored, and the gesture ends once no pointer is
                        // pressed.
                        if (!it.pressed) return@forEach
                        nudge(it.position.y)
                        it.consume()
                    }
                    if (event.changes.all { !it.pressed }) break
                }
                // A null seen, as with no marks, opens nothing; clearing hover removes the bubble.
                seen?.let { open.value(it) }
                hover.value = null
            }
        }) {
            // Marks and connecting lines sit on the vertical centre line of the canvas.
            val m = size.width / 2
            val half = 1.dp.toPx()
            // Half a mark's drawn size, 15 dp for sections and 11 for items, scaled by u.
            fun reach(i: Int): Float = with(d) { (if (entries[i].group == null) BIG_MARK else SMALL_MARK).toPx() } * u / 2

            for (i in entries.indices) {
                // Connectors link each item to the mark above it, its section or previous sibling,
                // and never join two sections.
                if (i == 0 || entries[i].group == null) continue
                val p = i - 1
                // Each end stops near the shape's edge: MARK_EXTENT scales the half-size, so a
                // diamond's line reaches 0.95 of it and a square's 0.75.
                drawLine(choose, Offset(m, mid[p] + reach(p) * MARK_EXTENT[shape[p]]), Offset(m, mid[i] - reach(i) * MARK_EXTENT[shape[i]]), strokeWidth = half)
            }
            for (i in entries.indices) {
                // Compared by identity, since rail() returns the map's own instances.
                val on = entries[i] === current || hover.value == i
                // Hovered marks are drawn 1.35 times larger; highlighted ones are filled with the
                // text colour, others outlined in the muted colour.
                mark(shape[i], Offset(m, mid[i]), reach(i) * 2 * (if (hover.value == i) 1.35f else 1f), if (on) now else idle, on)
            }
        }

        hover.value?.let { i ->
            val h = with(d) { BUBBLE_HEIGHT.toPx() }
            // The bubble is centred on the hovered mark, then clamped to stay inside the rail's
            // height.
            val y = (top + mid[i] - h / 2).coerceIn(0f, (house - h).coerceAtLeast(0f))
            // Placed left of the rail by its width plus 4 dp, one line high and at most 240 dp
            // wide.
            Box(
                modifier = Modifier.align(Alignment.TopEnd).offset { IntOffset(0, y.roundToInt()) }.padding(end = RAIL_WIDTH + 4.dp).height(BUBBLE_HEIGHT).widthIn(max = BUBBLE_WIDTH).background(Palette.surface, RoundedCornerShape(8.dp)).border(1.dp, Palette.outline, RoundedCornerShape(8.dp)).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(text = entries[i].title, color = Palette.text, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

/** One mark centred on [at], [size] across, filled or just outlined. */
private fun DrawScope.mark(shape: Int, at: Offset, size: Float, color: Color, filled: Boolean) {
    val path = markPath(shape, at, size)
    if (filled) {
        drawPath(path, color, style = Fill)
    }
    // The outline is drawn over the fill too, so filled and outlined marks share the same outer
    // edge.
    drawPath(path, color, style = Stroke(width = 1.dp.toPx()))
}

/** Marks drawn with no fill: soft strokes painted back to back, so the line carries its own halo. */
private fun DrawScope.glowMark(path: Path, color: Color) {
    // Strokes go from widest to narrowest, each over the last; opacity multiplies the colour's own
    // alpha, so a half-transparent colour gives a fainter glow.
    GLOW.forEach { (weight, opacity) ->
        drawPath(
            path,
            color.copy(color.alpha * opacity),
            style = Stroke(width = weight.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Layered strokes forming a soft, round glow — widest and faintest outermost, a bright core to finish. */
private val GLOW = listOf(8f to .07f, 5.5f to .12f, 3.5f to .22f, 1.6f to 1f)

/**
 * Maps a point on the 24-unit grid, centred at (12, 12), to pixels around at, with u pixels per
 * unit.
 */
private fun titlePoint(at: Offset, u: Float, x: Float, y: Float) = Offset(at.x + (x - 12f) * u, at.y + (y - 12f) * u)

/**
 * Returns the point v pixels from from along the line toward toward.
 */
private fun titleToward(v: Float, from: Offset, toward: Offset): Offset {
    val dx = toward.x - from.x
    val dy = toward.y - from.y
    val length = sqrt(dx * dx + dy * dy)
    return Offset(from.x + dx * v / length, from.y + dy * v / length)
}

/** A title's mark as an open outline; for shapes 3 and 4 the ends stop [stub] along the edges toward the right-hand point. */
private fun titlePath(shape: Int, at: Offset, size: Float, stub: Float): Path {
    // Shapes 0, 1, 3, 4 and 5 leave their right-hand side open, toward the title text; shape 2 and
    // other numbers use the closed polygon.
    val u = size / 24f
    val out = when (shape) {
        // Up-triangle: the base, then the left edge, without the right edge.
        0 -> listOf(titlePoint(at, u, 22f, 21f), titlePoint(at, u, 2f, 21f), titlePoint(at, u, 12f, 3f))
        1 -> listOf(titlePoint(at, u, 22f, 3f), titlePoint(at, u, 2f, 3f), titlePoint(at, u, 12f, 21f))
        // Diamond: a stub from the top vertex toward the right one, then top, left and bottom,
        // then a stub from the bottom toward the right.
        3 -> {
            val c = titlePoint(at, u, 12f, .6f)
            val r = titlePoint(at, u, 23.4f, 12f)
            val b = titlePoint(at, u, 12f, 23.4f)
            val l = titlePoint(at, u, .6f, 12f)
            listOf(titleToward(stub, c, r), c, l, b, titleToward(stub, b, r))
        }
        // Right-pointing triangle: the left edge plus a stub from each end toward the point.
        4 -> {
            val a = titlePoint(at, u, 3f, 2f)
            val r = titlePoint(at, u, 21f, 12f)
            val b = titlePoint(at, u, 3f, 22f)
            listOf(titleToward(stub, a, r), a, b, titleToward(stub, b, r))
        }
        // Left-pointing triangle: both slanted edges, with no right edge.
        5 -> listOf(titlePoint(at, u, 21f, 2f), titlePoint(at, u, 3f, 12f), titlePoint(at, u, 21f, 22f))
        else -> return markPath(shape, at, size)
    }
    // Left unclosed, so the missing side stays open.
    return Path().apply {
        moveTo(out.first().x, out.first().y)
        for (n in out.drop(1)) lineTo(n.x, n.y)
    }
}

/** Centred on [at], [size] wide, from the 24-unit design, scaled to fit. */
private fun markPath(shape: Int, at: Offset, size: Float): Path {
    val path = Path()
    // size spans the full 24 units: size 24 px gives 1 px per unit, and an up-triangle at size 12
    // has its apex 4.5 px above at.
    val u = size / 24f
    MARK_POINTS[shape].forEachIndexed { i, (x, y) ->
        val o = Offset(at.x + (x - 12f) * u, at.y + (y - 12f) * u)
        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
    }
    // Closing adds the last edge back to the first point.
    path.close()
    return path
}

/** The marks, as polygons on a 24-unit grid. */
private val MARK_POINTS = listOf(
    listOf(12f to 3f, 22f to 21f, 2f to 21f), // triangle, point up
    listOf(2f to 3f, 22f to 3f, 12f to 21f), // triangle, point down
    listOf(3f to 3f, 21f to 3f, 21f to 21f, 3f to 21f), // square
    listOf(12f to .6f, 23.4f to 12f, 12f to 23.4f, .6f to 12f), // diamond
    listOf(3f to 2f, 21f to 12f, 3f to 22f), // triangle, point right
    listOf(21f to 2f, 3f to 12f, 21f to 22f), // triangle, point left
)

/**
 * Number of distinct marks (6), around which Toc.shape wraps.
 */
internal val SHAPES = MARK_POINTS.size

/**
 * Average of each shape's vertices on the 24-unit grid; for the up-triangle that is (12, 15).
 */
private val MARK_MIDDLE = MARK_POINTS.map { shape -> shape.sumOf { it.first.toDouble() }.toFloat() / shape.size to shape.sumOf { it.second.toDouble() }.toFloat() / shape.size }

/**
 * Fraction of the half-size where each shape's top and bottom lie, in MARK_POINTS order: the
 * up-triangle spans 3 to 21, 9 of 12 units, so 0.75; the diamond reaches 11.4 of 12, so 0.95; the
 * side triangles reach 10 of 12, so 0.83.
 */
private val MARK_EXTENT = floatArrayOf(.75f, .75f, .75f, .95f, .83f, .83f)

private val PAGE_PADDING = 16.dp
private val MARK_SHIFT = 3.dp
/**
 * Only the two upright triangles are shifted; other shapes get 0.
 */
private val MARK_NUDGE = mapOf(0 to 2.dp, 1 to (-2).dp)
private val MARK_STUB = 3.dp
private val RAIL_WIDTH = 30.dp
private val RAIL_EDGE = 2.dp
/**
 * Content end padding while entries exist, a little wider than RAIL_WIDTH.
 */
private val RAIL_SPACE = 35.dp
private val RAIL_MARGIN = 12.dp
private val BIG_SLOT = 28.dp
private val SMALL_SLOT = 22.dp
private val GROUP_GAP = 10.dp
private val BIG_MARK = 15.dp
private val SMALL_MARK = 11.dp
/**
 * A heading counts as reached while its top is at most this far below the scroll offset.
 */
private val CURRENT_SLACK = 8.dp
private val BUBBLE_HEIGHT = 32.dp
private val BUBBLE_WIDTH = 240.dp

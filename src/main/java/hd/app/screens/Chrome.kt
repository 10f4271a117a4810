/*
 * Screen chrome built with Compose: a top bar, a host that animates a stack of pages, a page frame
 * that can be swiped back, an animated dark-theme switch, and a helper that builds outline icons
 * from SVG path strings. PageHost iterates stack.entries and binds each entry's state to
 * AnimatedVisibility, so the stack decides visibility and the host only reacts. PageFrame writes
 * drag start and end into stack.peeking and calls stack.pop past a threshold. After an entry's
 * hide animation settles, PageHost removes it from stack.entries. ThemeSwitch keeps no checked
 * state of its own; the caller owns it through onChange.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private const val PUSH_GUARD_MS = 460L

/**
 * Duration of the page enter slide in PageHost; it is public, so other screens can share it.
 */
const val SLIDE_IN_MS = 260

/**
 * Exit slide duration, shorter than the enter slide; it also decides how long a popped entry stays
 * in stack.entries before removal.
 */
const val SLIDE_OUT_MS = 200

/**
 * Shared by every animation in ThemeSwitch, so position, colors and icon crossfade finish
 * together.
 */
private const val THEME_MS = 200

/**
 * Used for both the enter and the exit slide in PageHost.
 */
val SLIDE_EASING = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1f)

/**
 * TopBar — ряд высотой 48dp с нав-кнопкой [nav] и заголовком по центру, снизу
 * [HorizontalDivider]. [actions] — слот справа; [titleContent] — замена текстового
 * заголовка содержимым по центру.
 */
@Composable
fun TopBar(
    title: String,
    nav: NavIcon,
    onNav: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
    titleContent: (@Composable () -> Unit)? = null,
) {
    // The 48dp row and the divider stack vertically on the background color, so the bar stays
    // opaque over content.
    Column(
        modifier = Modifier.fillMaxWidth().background(Palette.background),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onNav, modifier = Modifier.align(Alignment.CenterStart)) {
                // Every icon calls the same onNav; only the glyph and its accessibility label
                // change with nav.
                when (nav) {
                    NavIcon.MENU -> Icon(
                        imageVector = Icons.Filled.Menu,
                        contentDescription = "Меню",
                        tint = Palette.text,
                    )
                    NavIcon.BACK -> Icon(
                        imageVector = Icons.Filled.ChevronLeft,
                        contentDescription = "Назад",
                        tint = Palette.text,
                    )
                    NavIcon.CLOSE -> Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Отменить выбор",
                        tint = Palette.text,
                    )
                }
            }
            // When titleContent is given, title is ignored. Both branches pad 56dp on each side,
            // so the centered title stays clear of the start button and the end actions.
            if (titleContent != null) {
                Box(
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
                ) { titleContent() }
            } else {
                Text(
                    text = title,
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
                )
            }
            // Drawn after the title, so on overlap the actions sit above it in the Box.
            if (actions != null) {
                Box(modifier = Modifier.align(Alignment.CenterEnd)) { actions() }
            }
        }
        // Outline line under the 48dp row; it belongs to the bar's Column and is 1 item below the
        // row.
        HorizontalDivider(color = Palette.outline)
    }
}

/**
 * Хост стека страниц [stack]. Каждая запись показывается через [AnimatedVisibility]
 * как [PageFrame] с заголовком [title] и содержимым [content]. Запись убирается из
 * стека, когда её анимация скрытия отыграла.
 */
@Composable
fun <T> PageHost(
    stack: PageStack<T>,
    title: (T) -> String,
    content: @Composable (T) -> Unit,
) {
    // These entries are the same list that the effect below removes from, so the host recomposes
    // as pages leave.
    val pages = stack.entries
    // The loop walks a copy of the entries, so it has a fixed list even though the live list
    // changes.
    for (entry in pages.toList()) {
        // Keying by entry ties each page's remembered state, such as the swipe offset, to that
        // entry. Without it, removing one page would hand its state to the next one by position.
        key(entry) {
            // visibleState держит страницу смонтированной, пока идёт её анимация.
            val vis = entry.state
            // Въезд и выезд — со сдвигом влево на ширину страницы.
            AnimatedVisibility(
                visibleState = vis,
                enter = slideInHorizontally(
                    tween(SLIDE_IN_MS, easing = SLIDE_EASING),
                ) { w -> -w },
                exit = slideOutHorizontally(
                    tween(SLIDE_OUT_MS, easing = SLIDE_EASING),
                ) { w -> -w },
            ) {
                // onBack pops the stack rather than hiding this entry directly. The stack's pop is
                // expected to flip an entry's state, which AnimatedVisibility then animates out.
                PageFrame(
                    title = title(entry.page),
                    onBack = { stack.pop() },
                    onPeek = { stack.peeking = it },
                    content = { content(entry.page) },
                )
            }
            // Keyed on both values, so the effect reruns when the animation settles or the target
            // flips. A page that is still entering, or is visible and idle, is kept.
            LaunchedEffect(entry.state.isIdle, entry.state.currentState) {
                // Страница стала невидимой и анимация отыграла — убираем из стека.
                if (entry.state.isIdle && !entry.state.currentState) {
                    stack.entries.remove(entry)
                }
            }
        }
    }
}

/**
 * Кадр одной страницы: собственный [TopBar] с кнопкой «Назад» и заголовком [title],
 * ниже [content]. Горизонтальный свайп сдвигает страницу; [onPeek] сообщает о начале
 * и конце жеста.
 */
@Composable
private fun PageFrame(
    title: String,
    onBack: () -> Unit,
    onPeek: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints supplies maxWidth, which is turned into pixels for the drag clamp and the
    // back threshold.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val wPx = with(LocalDensity.current) { maxWidth.toPx() }
        // Horizontal offset in pixels, starting at 0. It is remembered per frame, so every page
        // has its own swipe position.
        val offsetX = remember { Animatable(0f) }
        val scope = rememberCoroutineScope()
        Column(
            modifier = Modifier.fillMaxSize()
                // Сдвиг страницы по X вслед за свайпом.
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(Palette.background)
                // Пустой clickable: касания не уходят на экран под страницей.
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {},
                )
                .draggable(
                    state = rememberDraggableState { dx ->
                        scope.launch {
                            // The page can only move right, up to its full width. For example,
                            // with wPx 1080, offset 1000 and dx 200, it becomes 1080; a drag left
                            // from 0 stays at 0.
                            val next = (offsetX.value + dx).coerceIn(0f, wPx)
                            offsetX.snapTo(next)
                        }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStarted = { onPeek(true) },
                    onDragStopped = { v ->
                        val passed = offsetX.value > wPx / 3f || v > 1200f
                        onPeek(false)
                        if (passed) {
                            // onDragStopped is a suspend lambda, so the spring-back call below can
                            // run inline. onPeek(false) is sent before the pop, so the stack has
                            // left peek mode when the page goes.
                            onBack()
                        } else {
                            // Below the threshold the page returns to 0 in 200ms. For example,
                            // with wPx 1080, a release at 300px and velocity 800 goes back, while
                            // 400px or 1500 px/s pops.
                            offsetX.animateTo(0f, tween(200))
                        }
                    },
                ),
        ) {
            // Собственный TopBar кадра с кнопкой «Назад».
            TopBar(title = title, nav = NavIcon.BACK, onNav = onBack)
            // weight gives the content all the height left under the 48dp bar.
            Box(modifier = Modifier.weight(1f)) { content() }
        }
    }
}

/**
 * Pill toggle for the dark theme: checked moves the thumb right, darkens track and thumb, and
 * crossfades a sun glyph into a moon. Taps go to onChange through toggleable with the Switch role,
 * and the ripple is turned off.
 */
@Composable
fun ThemeSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Плавная анимация тумблера: положение, трек и цвета анимируются за THEME_MS,
    // иконки сменяются через alpha.
    val t = tween<Float>(THEME_MS)
    // Thumb travel comes from the track: 56dp wide minus 3dp padding on each side leaves 50dp, and
    // 50 minus the 26dp thumb gives 24dp.
    val offset by animateDpAsState(if (checked) 24.dp else 0.dp, tween(THEME_MS))
    val trackBg by animateColorAsState(
        if (checked) Color(0xFF2A2A2E) else Color(0xFFEFEFEF), tween(THEME_MS),
    )
    val trackBorder by animateColorAsState(
        if (checked) Color(0xFF3A3A40) else Palette.outline, tween(THEME_MS),
    )
    val thumbBg by animateColorAsState(
        if (checked) Color(0xFF0E0E10) else Color.White, tween(THEME_MS),
    )
    val iconTint by animateColorAsState(
        if (checked) Color.White else Color(0xFF555558), tween(THEME_MS),
    )
    // p drives several effects at once: the thumb shadow fades from 2dp to 0 and its border fades
    // in. At p = 0.5 the shadow is 1dp and both glyphs are at half alpha.
    val p by animateFloatAsState(if (checked) 1f else 0f, t) // 0 → sun, 1 → moon
    val trackShape = RoundedCornerShape(50)
    Box(
        modifier = Modifier
            .size(width = 56.dp, height = 32.dp)
            .background(trackBg, trackShape)
            .border(1.dp, trackBorder, trackShape)
            .toggleable(
                value = checked,
                onValueChange = onChange,
                role = Role.Switch,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            )
            .semantics { contentDescription = "Тёмная тема" }
            .padding(3.dp),
    ) {
        // The thumb is offset inside the padded track, so at offset 0 it sits 3dp from the left
        // edge.
        Box(
            modifier = Modifier
                .offset(x = offset)
                .size(26.dp)
                .shadow(2.dp * (1f - p), CircleShape)
                .background(thumbBg, CircleShape)
                .border(1.dp, trackBorder.copy(alpha = p), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Два outline-глифа; видимый выбирается через alpha.
            Icon(
                SUN, contentDescription = null,
                tint = iconTint, modifier = Modifier.size(18.dp).alpha(1f - p),
            )
            // The moon is stacked on the sun in the same centered box, so during the crossfade
            // both glyphs overlap in place.
            Icon(
                MOON, contentDescription = null,
                tint = iconTint, modifier = Modifier.size(18.dp).alpha(p),
            )
        }
    }
}

/**
 * Builds a 24×24 outline ImageVector from one or more SVG path-d strings via addPathNodes.
 */
fun outline(vararg paths: String): ImageVector {
    // The viewport matches the 24dp default size, so one path unit draws as one dp.
    val b = ImageVector.Builder(
        defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
    )
    // Each string becomes its own stroke-only path with round caps and joins. The black stroke is
    // only a base color, because Icon redraws the vector with its tint.
    for (d in paths) {
        b.addPath(
            pathData = addPathNodes(d), fill = null,
            stroke = SolidColor(Color.Black), strokeLineWidth = 1.4f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}

// Minimal custom vectors (24×24 outline).
private val SUN: ImageVector = outline(
    "M15.6 12A3.6 3.6 0 1 1 8.4 12A3.6 3.6 0 1 1 15.6 12Z",
    "M12 3v2.2M12 18.8V21M3 12h2.2M18.8 12H21M5.6 5.6l1.6 1.6M16.8 16.8l1.6 1.6M5.6 18.4l1.6-1.6M16.8 7.2l1.6-1.6",
)
/**
 * Both glyphs are built once, when the file's top-level values are set up, and every ThemeSwitch
 * shares them; each glyph is two paths passed to outline.
 */
private val MOON: ImageVector = outline(
    "M18.5 14.8A7.5 7.5 0 0 1 9.2 5.5a7.5 7.5 0 1 0 9.3 9.3z",
    "M17.5 3.5v3M16 5h3", // stars
)

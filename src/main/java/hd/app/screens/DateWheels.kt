/*
 * Builds date and time picker wheels in Compose. DateWheels keeps day, month, year, hour and
 * minute as remembered int state. Each Wheel reports a row index, which is turned into its field
 * value and then passed through currentDateTime into a LocalDateTime. Wheel is a snapping
 * LazyColumn: an effect watches for scrolling to stop, settles on the nearest row and reports it.
 * YearWheel reuses Wheel over a list of years the caller supplies. VISIBLE and ITEM size every
 * box, so the centred row lands between the two dividers.
 */
package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import java.time.LocalDateTime
import java.time.YearMonth
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Rows shown at once; being odd leaves one centre row with (5 - 1) / 2 = 2 rows of padding on each
 * side.
 */
private const val VISIBLE = 5
/**
 * Year wheel index 0 is 1900 and index 200 is 2100.
 */
private val YEARS = 1900..2100
internal val ITEM = 36.dp

/**
 * Scrolling wheels for day, month and year, plus hour and minute when [showTime] is true.
 * The centred item of each wheel sits between two dividers. Every new selection is reported
 * through [onChange]; the day is clamped to the length of the chosen month. When
 * [onTapSelected] is given, a tap on the already-centred item passes the current value to it.
 */
@Composable
fun DateWheels(
    initial: LocalDateTime,
    onChange: (LocalDateTime) -> Unit,
    modifier: Modifier = Modifier,
    onTapSelected: ((LocalDateTime) -> Unit)? = null,
    showTime: Boolean = true,
) {
    // The wheel may keep 31 after a shorter month is chosen; the day is only clamped when the
    // LocalDateTime is built.
    var day by remember { mutableIntStateOf(initial.dayOfMonth) }   // 1-based
    var month by remember { mutableIntStateOf(initial.monthValue) } // 1-based
    // Coerced so that year - 1900 is a valid wheel index; for example, 1850 becomes 1900, index 0.
    var year by remember { mutableIntStateOf(initial.year.coerceIn(YEARS)) }
    var hour by remember { mutableIntStateOf(initial.hour) }
    var minute by remember { mutableIntStateOf(initial.minute) }
    // read the latest onChange when emitting, so the emitting lambda need not be a (restarted) effect key
    val onChangeState = rememberUpdatedState(onChange)
    // Reads the state at tap time, so the value passed on reflects the latest wheel positions.
    val tap: () -> Unit = if (onTapSelected == null) { {} } else {
        {
            onTapSelected(currentDateTime(year, month, day, hour, minute))
        }
    }

    // 36dp × 5 = 180dp tall, matching each Wheel's height.
    Box(modifier.fillMaxWidth().height(ITEM * VISIBLE)) {
        // Offsetting the dividers ±18dp from the centre brackets exactly the middle row.
        HorizontalDivider(Modifier.align(Alignment.Center).offset(y = -ITEM / 2), color = Palette.outline)
        HorizontalDivider(Modifier.align(Alignment.Center).offset(y = ITEM / 2), color = Palette.outline)
        Row {
            // Row i stands for day i + 1.
            Wheel(
                labels = (1..31).map { it.toString() }, selectedIndex = day - 1,
                modifier = Modifier.weight(0.8f), onTapSelected = tap,
            ) { day = it + 1; emitDateTime(onChangeState, year, month, day, hour, minute) }
            Wheel(
                labels = Formats.months, selectedIndex = month - 1,
                modifier = Modifier.weight(1.6f), onTapSelected = tap,
            ) { month = it + 1; emitDateTime(onChangeState, year, month, day, hour, minute) }
            // Row i stands for year 1900 + i.
            Wheel(
                labels = YEARS.map { it.toString() }, selectedIndex = year - YEARS.first,
                modifier = Modifier.weight(1.1f), onTapSelected = tap,
            ) { year = YEARS.first + it; emitDateTime(onChangeState, year, month, day, hour, minute) }
            if (showTime) {
                // Row index equals the hour, 0 to 23.
                Wheel(
                    labels = (0..23).map { it.toString() }, selectedIndex = hour,
                    modifier = Modifier.weight(0.8f), onTapSelected = tap,
                ) { hour = it; emitDateTime(onChangeState, year, month, day, hour, minute) }
                // Labels are zero-padded, for example "05", but the row index is still the minute
                // itself.
                Wheel(
                    labels = (0..59).map { "%02d".format(it) }, selectedIndex = minute,
                    modifier = Modifier.weight(0.8f), onTapSelected = tap,
                ) { minute = it; emitDateTime(onChangeState, year, month, day, hour, minute) }
            }
        }
    }
}

/**
 * Day is capped at the month's length: 2023, 2, 31 gives Feb 28, and 2024, 2, 31 gives Feb 29.
 */
private fun currentDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int): LocalDateTime =
    LocalDateTime.of(year, month, minOf(day, YearMonth.of(year, month).lengthOfMonth()), hour, minute)

/**
 * Reads onChange.value at call time, so the latest callback passed to DateWheels is used without
 * restarting anything.
 */
private fun emitDateTime(
    onChange: State<(LocalDateTime) -> Unit>,
    year: Int,
    month: Int,
    day: Int,
    hour: Int,
    minute: Int,
) = onChange.value(currentDateTime(year, month, day, hour, minute))

// A single year wheel in the same framed box as [DateWheels].
@Composable
fun YearWheel(
    years: List<Int>,
    selectedYear: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onTapSelected: () -> Unit = {},
) {
    Box(modifier.fillMaxWidth().height(ITEM * VISIBLE)) {
        HorizontalDivider(Modifier.align(Alignment.Center).offset(y = -ITEM / 2), color = Palette.outline)
        HorizontalDivider(Modifier.align(Alignment.Center).offset(y = ITEM / 2), color = Palette.outline)
        // indexOf gives -1 for a year not in the list; coerceAtLeast(0) then starts the wheel at
        // the first entry.
        Wheel(
            labels = years.map { it.toString() }, selectedIndex = years.indexOf(selectedYear).coerceAtLeast(0),
            modifier = Modifier.fillMaxWidth(), onTapSelected = onTapSelected,
        ) { onChange(years[it]) }
    }
}

@Composable
private fun Wheel(
    labels: List<String>,
    selectedIndex: Int,
    modifier: Modifier,
    onTapSelected: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // With two rows of top padding, the first visible item is the centred one. selectedIndex only
    // sets the starting position, so later changes to it do not scroll the wheel.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    // Row height in pixels, which is compared against the scroll offsets below.
    val itemPx = with(LocalDensity.current) { ITEM.toPx() }
    val currentOnSelect by rememberUpdatedState(onSelect)

    // snap to the nearest item once scrolling stops, and report the selection
    LaunchedEffect(state) {
        // snapshotFlow also emits the starting value, false, so onSelect runs once on first
        // composition with the initial index.
        snapshotFlow { state.isScrollInProgress }.collect { scrolling ->
            if (!scrolling) {
                // Rounds to the closer row. For example, at 3x density itemPx is 108; an offset of
                // 60 exceeds 54, so the next row is chosen. The result is clamped to valid
                // indices.
                val nearest = (state.firstVisibleItemIndex + (if (state.firstVisibleItemScrollOffset > itemPx / 2) 1 else 0)).coerceIn(0, labels.lastIndex)
                // Animates only when the wheel is not already aligned.
                if (state.firstVisibleItemScrollOffset != 0) state.animateScrollToItem(nearest)
                currentOnSelect(nearest)
            }
        }
    }

    // The vertical padding lets the first and last items scroll into the centre slot.
    LazyColumn(
        modifier.height(ITEM * VISIBLE), state = state, horizontalAlignment = Alignment.CenterHorizontally,
        contentPadding = PaddingValues(vertical = ITEM * ((VISIBLE - 1) / 2)),
        flingBehavior = rememberSnapFlingBehavior(lazyListState = state),
    ) {
        items(labels.size) { i ->
            val interaction = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .height(ITEM)
                    .fillMaxWidth()
                    .clickable(interactionSource = interaction, indication = null) {
                        // Tap the already-centred item → onTapSelected; tap another item → centre it.
                        if (i == state.firstVisibleItemIndex + (if (state.firstVisibleItemScrollOffset > itemPx / 2) 1 else 0)) {
                            onTapSelected()
                        } else {
                            // Scrolling to i brings it to the centre; when the animation stops,
                            // the effect above reports it.
                            scope.launch { state.animateScrollToItem(i) }
                        }
                    }
                    .graphicsLayer {
                        // Fractional index of the centred row; for example, index 3 scrolled half
                        // a row gives 3.5.
                        val pos = state.firstVisibleItemIndex + state.firstVisibleItemScrollOffset / itemPx
                        // Capping dist at 2.5 limits fading to alpha 0.175 and scale 0.85; one row
                        // away gives alpha 0.67 and scale 0.94.
                        val dist = minOf(abs(i - pos), 2.5f)
                        alpha = 1f - 0.33f * dist
                        val s = 1f - 0.06f * dist; scaleX = s; scaleY = s
                    },
                contentAlignment = Alignment.Center,
            ) { Text(labels[i], color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
        }
    }
}

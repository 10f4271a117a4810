/*
 * Draws the cycle screen's section area: section icons, then either a transit date-and-time picker
 * or the picked cycle's date. The selected section, day offset and minute-of-day are state holders
 * owned by the caller, so changes made here are shared with it.
 */
package hd.app.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import hd.app.theme.Sizes
import hd.engine.Chart
import java.time.Instant
import java.time.ZoneId

@Composable
internal fun AnimatedVisibilityScope.SectionContent(
    pick: CyclePick?,
    natal: Chart,
    section: MutableState<CycleSection>,
    now: Instant?,
    tDay: MutableIntState,
    tMinutes: MutableState<Float>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Tapping an icon writes section.value, and recomposition then switches the branch below.
        SectionIcons(
            selected = section.value,
            onSelect = { section.value = it },
        )
        // Only TRANSIT reads now, tDay and tMinutes; every other section uses pick instead.
        if (section.value == CycleSection.TRANSIT) {
            // TRANSIT: pick any date and time of day.
            Column(
                Modifier.fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .widthIn(max = Sizes.chartMax),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // now must be non-null whenever TRANSIT is selected, or `!!` throws; tDay and
                // tMinutes go to transitMoment as a day offset and a minute value.
                val tWhen = transitMoment(now!!, tDay.intValue, tMinutes.value)
                // The arrows shift tDay by one day, and the label formats the moment in the
                // device's default zone.
                DateRow(
                    AnnotatedString(
                        tWhen.atZone(ZoneId.systemDefault())
                            .format(Formats.dateTime),
                    ),
                    onPrev = { tDay.intValue -= 1 },
                    onNext = { tDay.intValue += 1 },
                )
                // 1440 minutes in a day.
                TimeSlider(
                    tMinutes.value,
                    0f,
                    DAY_MINUTES,
                    onChange = { tMinutes.value = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                )
            }
        } else {
            // With no pick, nothing appears below the icons.
            if (pick != null) PickDate(natal, pick)
        }

    }
}

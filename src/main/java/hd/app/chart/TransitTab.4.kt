package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Fixed Russian locale, so day names stay Russian whatever the device locale is.
 */
private val RU = Locale.forLanguageTag("ru")
private val LABEL = 96.dp

// Шкала из семи дней, начиная с «сегодня»: краткое название дня + число,
// равными колонками; первый день (сегодня) выделен цветом и начертанием.
@Composable
fun DayScale(today: LocalDate) {
    // plusDays carries over month ends, so from the 30th of a 30-day month the numbers run 30, 1,
    // 2, 3, 4, 5, 6.
    val days = (0..6).map { offset ->
        val date = today.plusDays(offset.toLong())
        "${date.dayOfWeek.getDisplayName(TextStyle.SHORT, RU)}\n${date.dayOfMonth}"
    }
    // The gaps passed to scalePicture equal the spacer widths below (LABEL is 96, then 20); change
    // them together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .scalePicture(days, alignCenter = true, leftGap = LABEL.value.toInt(), rightGap = 20),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(LABEL))
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            // Index 0 is today.
            days.forEachIndexed { index, day ->
                Text(
                    day,
                    modifier = Modifier.weight(1f),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    color = if (index == 0) Palette.text else Palette.textMuted,
                    fontWeight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        Box(Modifier.width(20.dp))
    }
}

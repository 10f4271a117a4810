package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.TransitWeek
import hd.app.theme.Palette
import hd.engine.Chart
import hd.engine.HdType
import java.time.format.DateTimeFormatter
import java.util.Locale

const val CHANNEL_SUBJECT = "type.transits-channel"
private const val GAP = "gap"
const val SPLIT = "type.transits-split"
private val RU: Locale = Locale.forLanguageTag("ru")
private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val LABEL: Dp = 96.dp

@Composable
fun TransitTab(chart: Chart) {
    if (chart.type == HdType.REFLECTOR) {
        Text(
            "«Лунный календарь» показывает одну Луну на месяц вперёд. Здесь — все транзиты вместе, на неделю: " +
                "Луна меняется за часы, остальные держатся от нескольких часов до нескольких недель, а вместе " +
                "они иногда замыкают то, чего ни одна не замкнёт в одиночку. Решение вы по-прежнему выдерживаете лунным циклом.",
            color = Palette.text, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 12.dp),
        )
    }
    // Only the calendar is gated. Every non-reflector chart gets the reading below whether or not
    // the account is unlocked.
    if (!Account.unlocked) {
        ForSubscribers("Календарь транзитов на неделю")
    } else {
        TransitCalendar(chart)
    }

    // Reflectors get no per-type reading below the calendar.
    if (chart.type == HdType.REFLECTOR) return
    // Every type other than manifestor and projector gets the generator text. Reflectors never
    // reach here because of the return above.
    val chYrs = when (chart.type) {
        HdType.MANIFESTOR -> "type.manifestor-transits"
        HdType.PROJECTOR -> "type.projector-transits"
        else -> "type.generator-transits"
    }
    // The entry key is the subject id followed by " part=intro view=full". A missing entry gives
    // null and the placeholder below.
    val d = rememberSubject(chYrs)["$chYrs part=intro view=full"]
    Text(
        "Как читать погоду",
        color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 28.dp),
    )
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (d == null) {
            Text("Описание скоро появится.", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            Markup(d)
        }
    }
    // Only charts that TransitWeek reports as having gaps get the split reading.
    if (TransitWeek.hasGaps(chart)) {
        // This key repeats SPLIT's text literally, so changing SPLIT alone would stop the entry
        // from being found.
        val split = rememberSubject(SPLIT)["type.transits-split part=intro view=full"]
        // A missing split entry shows nothing, unlike the per-type reading's placeholder.
        if (split != null) {
            Column(
                modifier = Modifier.padding(top = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Markup(split)
            }
        }
    }
}

/*
 * Renders the Quarter tab for one chart. The quarter is derived from the chart and remembered. Its
 * life cycles are computed on a background dispatcher, and the UI recomposes when they arrive. The
 * title and the facts block are always drawn. After them the tab either ends early with a note or
 * a subscription offer, or goes on to the full readings in QuarterSections. Small helpers turn the
 * quarter's state, cross angle and cycle ages into Russian labels.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.LifeCycles
import hd.app.data.Purchases
import hd.app.data.Quarter
import hd.app.data.QuarterTexts
import hd.app.data.SavedChart
import hd.app.data.TextKey
import hd.app.theme.Palette
import hd.engine.CrossAngle
import hd.engine.CycleKind

import java.util.LinkedHashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Quarter tab. The quarter's facts are always shown; the reading
 * sections need an unlocked account, otherwise a note or the offer is shown.
 */
@Composable
fun QuarterTab(view: ChartView, chart: SavedChart?, unlocked: Boolean = Account.unlocked) {
    val c = view.chart
    // Keyed on the chart, so the quarter is derived again only when a different chart is shown,
    // not on every recomposition.
    val quarter = remember(c) { Quarter.of(c) }
    // The cycles are computed off the main thread; null until they are ready.
    val cycles by produceState<List<Quarter.InCycle>?>(null, c) {
        // produceState restarts this coroutine when c changes and cancels the one still running
        // for the previous chart.
        value = withContext(Dispatchers.Default) { Quarter.cycles(c) }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            Quarter.title(c),
            color = Palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Facts {
            // quarter.home is used as an index into LANGUAGES, so it must fall within that list's
            // range.
            Fact("Родной язык", Quarter.LANGUAGES[quarter.home])
            Fact(stateLabel(quarter.home), stateValue(quarter))
            Fact("Ворота четверти в вашей карте", quarter.gates.joinToString(", "))
            Fact("Угол креста", angleWord(quarter.angle))
        }

        // Locked: subscribers get a note, everyone else the offer.
        if (!unlocked) {
            if (Purchases.subscribed) {
                Note("Анализ четверти открывается на вашей карте.")
            } else {
                QuarterOffer(quarter, chart)
            }
            // Ends the Column's content here, so a locked tab shows only the title, the facts and
            // the note or offer.
            return@Column
        }

        CompositionLocalProvider(LocalFlatFolds provides true) {
            // The main Facts are not repeated at the head of every fold: they
            // stood once above.
            QuarterSections(quarter, cycles)
        }
    }
}

@Composable
private fun QuarterSections(quarter: Quarter, cycles: List<Quarter.InCycle>?) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Fold("Ваша четверть", "quarter-main", 15, true) {
            Texted(QuarterTexts.main(quarter))
        }
        Fold("Как это работает в вашей карте", "quarter-chart", 15, true) {
            Texted(QuarterTexts.chart(quarter))
        }
        Fold("Как вы в ней работаете", "quarter-gate", 15, true) {
            Texted(QuarterTexts.gate(quarter))
        }
        Fold("Ваша роль", "quarter-angle", 15, true) {
            Texted(QuarterTexts.angle(quarter))
        }
        Fold("Четверть напротив", "quarter-opposite", 15, true) {
            Texted(QuarterTexts.opposite(quarter))
        }
        if (quarter.guests.isNotEmpty()) {
            Fold("Где вы в гостях", "quarter-guests", 15, true) {
                Texted(QuarterTexts.guestIntro)
                for (state in quarter.guests) Item(Quarter.NAMES[state]) {
                    Texted(QuarterTexts.guest(state))
                }
            }
        }
        // The fold is absent while cycles is still null, and it appears once the background result
        // arrives with at least one passage.
        cycles?.takeIf { it.isNotEmpty() }?.let { passages ->
            Fold("Четверть в ваших циклах", "quarter-cycles", 15,
                true) {
                Texted(QuarterTexts.cyclesIntro)
                // Two cycles can stand in the same quarter; the reading
                // is one about the quarter, so it is read once.
                val shown = LinkedHashSet<TextKey>()
                for (p in passages) {
                    // The key depends only on the chart's quarter and the passage's quarter. Two
                    // passages in the same quarter therefore get equal keys.
                    val key = QuarterTexts.cycle(quarter, p.quarter)
                    // Every passage keeps its own item with title and essence. shown.add returns
                    // false for a key already added, so a repeated key renders no text under the
                    // later items.
                    Item(
                        cycleTitle(p),
                        essence = if (p.quarter == quarter.home)
                            "ваша четверть" else
                            "в гостях у ${Quarter.OF[p.quarter]}"
                    ) { if (shown.add(key)) Texted(key) }
                }
            }
        }
    }
}

/**
 * What the locked quarter reading contains, followed by the subscribe card.
 */
@Composable
private fun QuarterOffer(quarter: Quarter, chart: SavedChart?) {
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "Анализ четверти — для подписчиков",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp
        )
        // Each Section previews the matching fold of QuarterSections, filled with this chart's
        // values so the offer reads as personal.
        Section(
            "Ваша четверть",
            "Зачем вы здесь, если ваш родной язык — " +
                "${Quarter.LANGUAGES[quarter.home]}, что уводит в чужую цель " +
                "и как узнать, что вы у себя."
        )
        Section(
            "Как это работает в вашей карте",
            "${stateLabel(quarter.home)} — ${stateValue(quarter)}: что это " +
                "значит для вашей цели."
        )
        Section(
            "Как вы в ней работаете",
            "Ваш способ исполнять цель — по воротам ${quarter.sunGate} в " +
                "этой четверти."
        )
        Section(
            "Ваша роль",
            "${angleWord(quarter.angle).replaceFirstChar { it.uppercase() }}: " +
                "для кого исполняется ваша цель."
        )
        Section(
            "Четверть напротив",
            "${Quarter.NAMES[quarter.opposite]} — ваш противовес и опора."
        )
        if (quarter.guests.isNotEmpty()) {
            Section(
                "Где вы в гостях",
                quarter.guests.joinToString(", ") { Quarter.NAMES[it] } +
                    ": что у вас там получается и почему цели там нет."
            )
        }
        // Unlike the unlocked fold, this preview is always listed, since it needs no computed
        // cycles.
        Section(
            "Четверть в ваших циклах",
            "Сатурн, Уран, Хирон — в какой четверти проходят ваши большие " +
                "циклы и что это значит."
        )
        // The chart is passed through to the subscribe card, and may be null.
        SubscribeCard(chart)
    }
}

@Composable
internal fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        color = Palette.textMuted,
        fontSize = 13.sp,
        lineHeight = 18.sp
    )
}

/**
 * Homes 0 to 2 get their own label. Any other value falls back to the generic label.
 */
private fun stateLabel(home: Int): String = when (home) {
    0 -> "Корневой центр"
    1 -> "Аджна"
    2 -> "Горловой центр"
    else -> "Определённость"
}

/**
 * Maps the state string to a short Russian word. For home 1 the label from stateLabel is feminine,
 * so the open and defined forms agree with it. An unrecognised state shows "нет".
 */
private fun stateValue(q: Quarter): String = when (q.state) {
    "single" -> "одна"
    "triple" -> "тройная или четверная"
    "open" -> if (q.home == 1) "открыта" else "открыт"
    "split" -> "разделённая"
    "defined" -> if (q.home == 1) "определена" else "определён"
    else -> "нет"
}

/**
 * The when has no else branch, so a new CrossAngle constant will not compile until it is given a
 * label here.
 */
private fun angleWord(a: CrossAngle): String = when (a) {
    CrossAngle.RIGHT -> "правый угол — личная судьба"
    CrossAngle.JUXTAPOSITION -> "джакстапозиция — фиксированная судьба"
    CrossAngle.LEFT -> "левый угол — судьба через других"
}

private fun cycleTitle(c: Quarter.InCycle): String {
    // Only a Saturn return with more than one age gets the plural title. Every other cycle,
    // including a single Saturn return, uses the label from LifeCycles.
    val name = if (c.kind == CycleKind.SATURN_RETURN && c.ages.size > 1) {
        "Возвраты Сатурна"
    } else {
        LifeCycles.label(c.kind)
    }
    // Example: ages [29, 58] give "Возвраты Сатурна · 29, 58 лет", with the year word agreeing
    // with 58 only. ages must not be empty, because last() throws on an empty list.
    return "$name · ${c.ages.joinToString(", ")} ${years(c.ages.last())}"
}

/**
 * Chooses the Russian plural form by the last digit while excluding the teens. For example, 21
 * gives "год" but 11 gives "лет", 42 gives "года", and 112 gives "лет" because 112 % 100 is 12.
 */
private fun years(n: Int): String = when {
    n % 10 == 1 && n % 100 != 11 -> "год"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "года"
    else -> "лет"
}

/*
 * Builds the screen section on how a chosen saved person and the user affect each other, plus two
 * grids of chart cells with lit cells highlighted. PeopleTab first checks the subscription, then
 * asks chosenPerson who to compare with. It computes that person's chart and runs PeopleResonance
 * and FearTouches in both directions, then lays the results out in sections. Taps on Grid cells
 * pass through openGate, which builds a GateRequest for onGate. LitQuadrant draws one side's
 * quadrant and tints each cell by its LitKind.
 */
package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.BodyCell
import hd.app.data.BodyForm
import hd.app.data.ChartView
import hd.app.data.Engine
import hd.app.data.FearTouches
import hd.app.data.LitKind
import hd.app.data.MindCell
import hd.app.data.MindForm
import hd.app.data.MyChart
import hd.app.data.PeopleChoice
import hd.app.data.PeopleResonance
import hd.app.data.PeopleTexts
import hd.app.data.Pull
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.theme.Palette
import hd.engine.Planet
import hd.engine.Side

/**
 * Passed to ForSubscribers as the name of this section when the user is not subscribed.
 */
const val PEOPLE_TAB = "Влияние окружения"

/**
 * Раздел о том, как выбранный человек и вы влияете друг на друга.
 */
@Composable
fun PeopleTab(
    view: ChartView,
    preselect: String?,
    subscribed: Boolean = Account.unlocked,
    me: String? = null,
    onOpen: () -> Unit = {},
    onGate: ((GateRequest) -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start) {

        // The intro comes before the subscription check, so non-subscribers see it too.
        Texted(PeopleTexts.intro)

        if (!subscribed) {
            ForSubscribers(PEOPLE_TAB)
            // This leaves only the Column's content lambda, so nothing below is composed for
            // non-subscribers.
            return@Column
        }

        // chosenPerson draws the picker field itself; a null result means no one is chosen yet and
        // the tab ends after the picker.
        val chosen = chosenPerson(preselect, me, onOpen) ?: return@Column
        // Keyed by the person's id, so the partner chart is computed again only when a different
        // person is picked.
        val partner = remember(chosen.id) { Engine.chart(chosen.moment.instant) }
        val mine = view.chart
        // The first argument is the chart being affected: resonance describes you near the
        // partner, and reverse swaps the order to describe the partner near you.
        val resonance = remember(mine, partner) { PeopleResonance.of(mine, partner) }
        val reverse = remember(mine, partner) { PeopleResonance.of(partner, mine) }
        val person = chosen.name

        // Взаимность — первым.
        Fact("Ваш ум, когда $person рядом", pullWords(resonance))
        // The "ум" prefix is needed because pullWords returns phrases without a subject.
        Fact("$person, когда вы рядом", "ум ${pullWords(reverse)}")

        // Every body reading counts as COLOR, while mind readings keep their own kind (e.g. LINE).
        // If two readings share a planet, associate keeps the later one.
        val lit = resonance.body.associate { it.cell.planet to LitKind.COLOR }
        val litMind = resonance.mind.associate { (reading, kind) -> reading.cell.planet to kind }
        // Открывает страницу врат; если клетка загорается, запрос помечается выбранным человеком.
        val openGate: (Side, Planet) -> Unit = { side, planet ->
            val field = view.rows(side).first { it.planet == planet }
            val isHit = if (side == Side.DESIGN) planet in lit else planet in litMind
            onGate?.invoke(GateRequest(
                view, field.gate, field.line, planet, side,
                person = if (isHit) chosen.id else null,
                cell = true,
            ))
        }

        Section("Что $person включает в вашем уме", "people", flat = true) {
            // The first element of lead's list is used as the question id, so lead must return a
            // non-empty list or first() throws.
            val leadParts = PeopleTexts.lead(resonance, false)
            val qid = leadParts.first()
            WithQuestion(qid) {
                PeopleMindSection(leadParts, view, litMind, openGate, resonance)
            }
        }

        Section("Что $person включает в вашем теле", "people", flat = true) {
            // Tapping a design cell opens its gate page through openGate, which marks the request
            // with the person when the cell is lit.
            Grid(view, Side.DESIGN, lit) { openGate(Side.DESIGN, it) }
            if (resonance.body.isEmpty()) {
                Texted(PeopleTexts.none(false))
            } else {
                resonance.body.forEach { reading ->
                    CellHeading(reading.cell.title, "загорается")
                    val part = PeopleTexts.body(reading)
                    TextPart(null, part)
                }
                // Runs only in the non-empty branch, so first() always has a reading to return.
                Ask(PeopleTexts.body(resonance.body.first()))
            }
        }

        // Страхи, которые каждый из двоих включает в другом.
        val partnerInMe = remember(mine, partner) { FearTouches.of(mine.definition, partner.definition) }
        // The arguments follow the same order as PeopleResonance: partnerInMe holds the fears the
        // partner touches in you, and selfInPartner the fears you touch in them.
        val selfInPartner = remember(mine, partner) { FearTouches.of(partner.definition, mine.definition) }
        Section("Какие страхи $person включает в вас", "people", flat = true) {
            FearStory(partnerInMe, false)
        }
        Section("$person рядом с вами", "people", flat = true) {
            // The question comes from the reverse direction, matching fears you stir in the
            // partner.
            WithQuestion(PeopleTexts.lead(reverse, false).first()) {
                FearStory(selfInPartner, false)
            }
        }

        Section("Что наблюдать", "people", flat = true) {
            Texted(PeopleTexts.questions)
        }

        Section("Как это устроено", "people", flat = true) {
            Texted(PeopleTexts.how)

            Text("Ваш расклад", color = Palette.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            // Each form is remembered against its own chart, so changing the partner does not
            // recompute yours.
            val motiveMine = remember(mine) { MindForm.of(mine) }
            val motivePartner = remember(partner) { MindForm.of(partner) }
            // A resonance's colours belong to its second chart, so your own colours come from
            // reverse (of(partner, mine)) and the partner's from resonance.
            Fact("Ваш цвет Солнца и Земли",
                "личность ${reverse.mindColor} · дизайн ${reverse.bodyColor}")
            Fact("$person: цвет Солнца и Земли",
                "личность ${resonance.mindColor} · дизайн ${resonance.bodyColor}")
            Fact("Ваши мотивация и взгляд",
                "цвет ${motiveMine.motivation} · цвет ${motiveMine.view}")
            Fact("$person: мотивация и взгляд",
                "цвет ${motivePartner.motivation} · цвет ${motivePartner.view}")
            Fact("В вас загорается", litList(resonance))
            Fact("$person: загорается", litList(reverse))
            // One line per fear touch; getValue throws if FEAR_HEAD has no heading for the touch's
            // kind.
            partnerInMe.forEach { touch ->
                Fact("${FEAR_HEAD.getValue(touch.kind)}: рядом с $person", fearLayout(touch))
            }

            // Legend for the grid labels: a cell marked "слабее" matched on line, not on full
            // colour.
            Text(
                "В квадратах «загорается» — клетка того же цвета, что Солнце и Земля другого; " +
                    "«слабее» — его цвет совпал с линией клетки.",
                color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp
            )
        }
    }
}

/**
 * Кого изучаем: явный выбор, иначе близкий человек (или своя карта, если открыта карта близкого);
 * сохранённый выбор важнее обоих.
 */
@Composable
fun chosenPerson(preselect: String?, me: String?, onPick: () -> Unit): SavedChart? {
    // remember has no key here, so saved charts are loaded once while this call stays in
    // composition.
    val everyone = remember { Storage.load() }
    // The preselected chart is left out, so no one is compared with their own open chart.
    val others = remember(everyone, preselect) { everyone.filter { it.id != preselect } }
    // An explicit me wins. Otherwise, if the open chart is the partner's, your own chart is
    // offered; in every other case the partner is. E.g. me = null and preselect = MyChart.partner
    // gives MyChart.id.
    val initial = me ?: if (preselect != null && preselect == MyChart.partner) MyChart.id else MyChart.partner
    // A choice saved in PeopleChoice for this preselect overrides the default.
    val preferred = PeopleChoice.of(preselect) ?: initial
    // If the preferred id is absent from others (for example it equals preselect), person is null
    // and the prompt below is shown.
    val person = others.find { it.id == preferred }

    // The field is shown even when no one is found, so the user can always open the picker.
    PersonField(person, onPick)

    if (person == null) {
        // The text depends on whether there is anyone else to choose, not on why the lookup
        // failed.
        val explanation = if (others.isEmpty()) {
            "В «Моих картах» пока нет других людей — добавьте карту, чтобы увидеть, что вас " +
                "с человеком связывает."
        } else {
            "Выберите человека из «Моих карт». Если в подписке выбран близкий человек, " +
                "он будет выбран сразу."
        }
        Text(explanation, color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
    }

    return person
}

/**
 * Read-only picker field; a transparent box over it catches taps and calls onPick.
 */
@Composable
private fun PersonField(person: SavedChart?, onPick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        val shown = person?.let { label(it) } ?: "Не выбран"
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            label = { Text("Кого изучаем") },
            singleLine = true,
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                Text("⌄", color = Palette.textMuted, fontSize = 16.sp)
            },
        )
        // Поле только для чтения: нажатие ловит прозрачный слой поверх.
        Box(Modifier.matchParentSize().clickable(onClick = onPick))
    }
}

/**
 * The badge is chosen by id, and the partner check comes first: an id equal to both gets " ·
 * близкий".
 */
private fun label(person: SavedChart): String {
    val badge = when (person.id) {
        MyChart.partner -> " · близкий"
        MyChart.id -> " · это я"
        else -> ""
    }
    return "${person.name}$badge"
}

/**
 * Joins the phrases for motivation and view, skipping NONE. E.g. OWN and NONE give "звучит своим";
 * both NONE give "идёт своим ходом"; OWN and AWAY give "звучит своим и отвлекается взглядом".
 */
private fun pullWords(r: PeopleResonance): String {
    val motive = when (r.motivation) {
        Pull.OWN -> "звучит своим"
        Pull.AWAY -> "уходит от своего"
        Pull.NONE -> null
    }
    val view = when (r.view) {
        Pull.OWN -> "видит своё"
        Pull.AWAY -> "отвлекается взглядом"
        Pull.NONE -> null
    }
    return listOfNotNull(motive, view).joinToString(" и ").ifEmpty { "идёт своим ходом" }
}

/**
 * Mind cells lit by LINE get a suffix, and an empty side becomes a phrase. E.g. one LINE mind cell
 * and no body cells give "<title> (по линии) · в теле ничего".
 */
private fun litList(r: PeopleResonance): String {
    val mind = r.mind.joinToString(", ") { (reading, kind) ->
        reading.cell.title.lowercase() + if (kind == LitKind.LINE) " (по линии)" else ""
    }.ifEmpty { "в уме ничего" }
    val body = r.body.joinToString(", ") { it.cell.title.lowercase() }.ifEmpty { "в теле ничего" }
    return "$mind · $body"
}

/** Сетка клеток стороны с подсветкой загоревшихся. */
@Composable
internal fun Grid(
    view: ChartView,
    side: Side,
    lit: Map<Planet, LitKind>,
    onPlanet: (Planet) -> Unit,
) {
    // Rows are looked up by planet; getValue below throws if a form cell's planet has no row.
    val rows = view.rows(side).associateBy { it.planet }
    val cells = if (side == Side.DESIGN) {
        BodyCell.entries.associate { it.key to (it.title to it.planet) }
    } else {
        MindCell.entries.associate { it.key to (it.title to it.planet) }
    }
    // Which cells appear, and in what order, comes from the chart's form, not from enum order.
    val keys = if (side == Side.DESIGN) {
        BodyForm.of(view.chart).cells.map { it.cell.key }
    } else {
        MindForm.of(view.chart).cells.map { it.cell.key }
    }
    val items = keys.map { key ->
        val (title, planet) = cells.getValue(key)
        // An unlit cell gets a blank label, LINE gets "слабее", and any other kind gets
        // "загорается"; the last argument is true only for unlit cells.
        val kind = lit[planet]
        GridItem(key, title, rows.getValue(planet), null, emptyList(),
            when (kind) {
                null -> " "
                LitKind.LINE -> "слабее"
                else -> "загорается"
            },
            kind == null)
    }
    // The tapped key is mapped back to its planet through the same cells map.
    QuadrantGrid(items, null, { key: String ->
        onPlanet(cells.getValue(key).second)
    })
}

/**
 * Квадрант стороны с подсветкой загоревшихся клеток; нажатие на любую клетку передаёт её планету в onCell.
 */
@Composable
fun LitQuadrant(
    view: ChartView,
    side: Side,
    lit: Map<Planet, LitKind>,
    modifier: Modifier,
    onCell: (Planet) -> Unit,
) {
    val rows = view.rows(side).associateBy { it.planet }
    // The side's colour is used for the heading, for lit washes and for lit borders.
    val tint = Palette.side(side)
    val shape = RoundedCornerShape(6.dp)
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (side == Side.DESIGN) "Дизайн · тело" else "Личность · ум",
            color = tint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        )
        // quadrant(side) gives rows of planets; each cell in a row takes an equal share of the
        // width.
        quadrant(side).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEach { planet ->
                    val field = rows.getValue(planet)
                    val position = view.position(planet, side)
                    // COLOR gets a light wash and TONE a stronger one; LINE and unlit cells stay
                    // transparent.
                    val wash = when (lit[planet]) {
                        LitKind.COLOR -> tint.copy(alpha = 0.18f)
                        LitKind.TONE -> tint.copy(alpha = 0.34f)
                        else -> Color.Transparent
                    }
                    // Any lit kind, LINE included, gets the thicker tinted border, so LINE cells
                    // show only by their outline.
                    val border = if (lit[planet] != null) 1.5.dp else 1.dp
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(shape)
                            .clickable { onCell(planet) }
                            .background(wash)
                            .border(border, if (lit[planet] != null) tint else Palette.outline, shape)
                            .padding(vertical = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            PlanetGlyph(field, Palette.sideIcon(side), Modifier)
                            // Shows the field's figures using only the colour of this planet's
                            // position on this side.
                            Text(figures(field, listOf(position.color)), fontSize = 11.sp,
                                softWrap = false, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

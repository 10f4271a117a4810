/*
 * Renders the Mind part of the Personality tab from a chart. MindTab builds a MindForm once per
 * chart and shows an intro. When access is granted it adds a motivation/view summary, a tappable
 * grid of the mind cells and a detail card for the open cell, then swing sections, per-column
 * folds and a separate mutation section. Swing and CellStory assemble a cell's text from
 * MindTexts, choosing parts by whether the cell's motivation or view bond is RESONANCE or HARMONY.
 * MindCellCard wraps CellStory with a title and a sign line. A grid tap either goes to onCellTap
 * as a GateRequest or toggles the locally saved open cell.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Bond
import hd.app.data.ChartView
import hd.app.data.MindCell
import hd.app.data.MindColumn
import hd.app.data.MindForm
import hd.app.data.MindReading
import hd.app.data.MindTexts
import hd.app.data.PlanetRow
import hd.app.data.TextKey
import hd.app.theme.Palette
import hd.engine.Side

/** Title of the Personality tab. */
const val MIND_TAB = "Личность"

/** Section headings for the mind's three columns. */
private val COLUMNS = listOf(
    MindColumn.FOUNDATION to "На чём стоит ваш ум",
    MindColumn.LEARNING to "Чему ваш ум учится",
    MindColumn.AUTHORITY to "Что ваш ум отдаёт людям",
)

/**
 * Headings per cell, used for the folds, the mutation section and the swing notes; they are read
 * with getValue, so a MindCell missing here throws.
 */
private val CELL_TITLES = mapOf(
    MindCell.FOCUS to "Что собирает ваш ум",
    MindCell.STANDARD to "Чем ваш ум мерит",
    MindCell.CONSTRAINT to "Где ваш ум упирается",
    MindCell.SIDETRACK to "Куда ваш ум сворачивает",
    MindCell.BLINDSPOT to "Чего ваш ум не видит",
    MindCell.TRUTH to "До чего ваш ум доходит сам",
    MindCell.COMMUNICATION to "Как ваш ум говорит",
    MindCell.RULES to "Какой у вашего ума закон",
    MindCell.MUTATION to "Где ваш ум меняется",
)

/**
 * Labels for form.motivation; the summary line reads them with getValue, so a value outside 1–6
 * throws rather than printing nothing.
 */
private val MOTIVATION = mapOf(
    1 to "страх",
    2 to "надежда",
    3 to "желание",
    4 to "нужда",
    5 to "вина",
    6 to "невинность",
)

/**
 * Labels for form.view, read the same way as MOTIVATION and with the same 1–6 range.
 */
private val VIEW = mapOf(
    1 to "выживание",
    2 to "возможность",
    3 to "сила",
    4 to "желающий",
    5 to "вероятность",
    6 to "личный",
)

/** The Personality tab's Mind content. */
@Composable
fun MindTab(
    view: ChartView,
    access: Boolean = Account.unlocked,
    initialCell: MindCell? = null,
    onCellTap: ((GateRequest) -> Unit)? = null,
) {
    val chart = view.chart
    // Keyed on the chart alone, so the form is rebuilt only when the chart changes, not on every
    // recomposition.
    val form = remember(chart) { MindForm.of(chart) }
    // Personality-side rows indexed by planet; the grid looks up each cell's planet with getValue,
    // so a cell whose planet has no row throws.
    val rows = remember(view) { view.rows(Side.PERSONALITY).associateBy(PlanetRow::planet) }
    // The cell open in the detail card below the grid — null when none is open.
    var openCell by rememberSaveable { mutableStateOf(initialCell?.key) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Texted(MindTexts.intro)

        // Without access only the intro and the subscriber notice show; returning from the Column
        // lambda skips everything below.
        if (!access) {
            ForSubscribers("Личность")
            return@Column
        }

        Text(
            text = "Ваша мотивация — ${MOTIVATION.getValue(form.motivation)} · " +
                "ваш взгляд — ${VIEW.getValue(form.view)}. " +
                "Что это значит — во вкладке «Психология личности».",
            color = Palette.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )

        QuadrantGrid(
            items = form.cells.map {
                // Cells not linked to the swing are drawn dimmed; every cell gets the same null
                // colour and no marks.
                GridItem(
                    key = it.cell.key,
                    title = it.cell.title,
                    row = rows.getValue(it.cell.planet),
                    color = null,
                    marks = emptyList(),
                    caption = caption(it),
                    dim = !it.linked,
                )
            },
            selectedKey = openCell,
            onCell = { key ->
                val cell = MindCell.entries.first { it.key == key }
                if (onCellTap != null) {
                    val position = form.cell(cell).position
                    onCellTap(
                        GateRequest(
                            view = view,
                            gate = position.gate,
                            line = position.line,
                            planet = cell.planet,
                            side = Side.PERSONALITY,
                            cell = true,
                        ),
                    )
                } else {
                    // Tapping the open cell again closes it and tapping another replaces it, so at
                    // most one card is open.
                    openCell = if (openCell == key) null else key
                }
            },
        )
        Text(
            "Нажмите на клетку — откроется, что она значит.",
            color = Palette.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )

        // The saved state holds the key rather than the cell, and it is mapped back to a MindCell
        // here.
        openCell?.let { key ->
            val cell = MindCell.entries.first { it.key == key }
            MindCellCard(form.cell(cell), form, bordered = false)
        }

        // With no linked cells a single fallback section replaces both swing sections.
        if (form.linked.isEmpty()) {
            Section("Когда связей нет", "mind") { Texted(MindTexts.none) }
        } else {
            Section("Когда ум ваш", "mind") { Swing(form, own = true) }
            Section("Когда ум уводит", "mind") { Swing(form, own = false) }
        }

        for ((column, heading) in COLUMNS) {
            Section(heading, "mind") {
                TextPart(null, MindTexts.column(column))
                // Mutation is left out of the column folds because it gets its own section below,
                // led by the mutation text.
                for (reading in form.cells
                    .filter { it.cell.column == column && it.cell != MindCell.MUTATION }) {
                    Fold(CELL_TITLES.getValue(reading.cell), "mind-cell ${reading.cell.key}", 14, false) {
                        Text(
                            gateNumber(reading),
                            color = Palette.textMuted,
                            fontSize = 12.sp,
                        )
                        CellStory(reading, form)
                    }
                }
            }
        }

        // Drawn after all the columns whatever its column is.
        val mutation = form.cell(MindCell.MUTATION)
        Section(CELL_TITLES.getValue(MindCell.MUTATION), "mind") {
            Text(gateNumber(mutation), color = Palette.textMuted, fontSize = 12.sp)
            CellStory(mutation, form, cellText = MindTexts.mutation)
        }

        Section("Как это устроено", "mind") { Texted(MindTexts.how) }
    }
}

private fun gateNumber(c: MindReading): String =
    "${c.cell.title} · ${c.position.gate}.${c.position.line}"

@Composable
private fun Swing(form: MindForm, own: Boolean) {
    // The own section follows RESONANCE bonds, the other section HARMONY bonds.
    val side = if (own) Bond.RESONANCE else Bond.HARMONY
    val outside = form.cells.filter { !it.linked }

    val story: @Composable () -> Unit = {
        // One heading per cell the swing reaches, then its motivation and view texts.
        for (reading in MindTexts.swing(form, own)) {
            // A cell can lend its motivation, its view or both to the side being drawn; sides()
            // names which.
            val lendsDrive = reading.motivation == side
            val lendsView = reading.view == side

            CellHeading(
                title = reading.cell.title,
                note = "${sides(lendsDrive, lendsView)} · " +
                    "${reading.position.gate}.${reading.position.line} · " +
                    "подробно — «${CELL_TITLES.getValue(reading.cell)}»",
            )
            // The general motivation text is shown only when written() is false for the specific
            // drive text; the view check below works the same way with the sight text.
            if (lendsDrive && !written(MindTexts.drive(reading, form))) {
                Texted(MindTexts.motivation(reading))
            }
            if (lendsView && !written(MindTexts.sight(reading, form))) {
                Texted(MindTexts.view(reading))
            }
            // A cell in form.both gets the both note in the own section, but in the other section
            // only if it does not also take part on the own side, so it is not repeated there.
            if (reading.cell in form.both.map { it.cell } && (own || !ownCell(reading))) {
                Texted(MindTexts.both)
            }
            // Checked per reading, so when exactly one cell is linked the note follows that cell's
            // heading.
            if (form.linked.size == 1) Texted(MindTexts.one)
        }

        if (!own && outside.isNotEmpty()) {
            // Only the leading-away section lists the unlinked cells, joined in lower case,
            // followed by the dissonance text.
            CellHeading(
                title = "Вне качелей",
                note = outside.joinToString(" · ") { it.cell.title.lowercase() },
            )
            Texted(MindTexts.dissonance)
        }
    }
    // The lead text chosen for this section becomes the question that wraps the whole story.
    WithQuestion(MindTexts.lead(form, own), story)
}

@Composable
internal fun CellStory(
    reading: MindReading,
    form: MindForm,
    cellText: TextKey? = null,
) {
    // The deep text serves twice: as the lead when no cellText is given, or as a separate part
    // when one is.
    val deep = MindTexts.deep(reading)
    // A given text leads; otherwise the deep text, falling back to the cell's general text.
    val fallback = cellText ?: deepOr(deep, MindTexts.cell(reading.cell))
    WithQuestion(fallback) {
        if (cellText != null) {
            TextPart("Как это у вас", deep)
        }
        // Resonance is drawn before harmony; a side where the cell lends neither motivation nor
        // view is skipped.
        for (side in listOf(Bond.RESONANCE, Bond.HARMONY)) {
            val drive = reading.motivation == side
            val view = reading.view == side
            if (!drive && !view) continue
            // The caption goes only on the first part of a side: when both motivation and view
            // apply, the view part gets null.
            var caption: String? = "${if (side == Bond.RESONANCE) "Когда ум ваш" else "Когда ум уводит"}" +
                " · ${sides(drive, view)}"
            if (drive) {
                TextPart(caption, deepOr(MindTexts.drive(reading, form), MindTexts.motivation(reading)))
                caption = null
            }
            if (view) {
                TextPart(caption, deepOr(MindTexts.sight(reading, form), MindTexts.view(reading)))
            }
            // Within the resonance pass the cell already takes part on the own side, so this
            // reduces to BLINDSPOT or RULES.
            if (side == Bond.RESONANCE && (bypassCell(reading))) {
                TextPart(null, MindTexts.bypass(reading))
            }
        }
        // Cells outside the swing: the focus gets its own note first.
        if (!reading.linked) {
            if (reading.cell == MindCell.FOCUS) {
                TextPart(null, MindTexts.focus)
            }
            TextPart("Вне качелей", MindTexts.free(reading.cell))
        }

        // Other cells of the same colour switch on together with this one.
        TextPart("Кто это в вас включает", MindTexts.lit(reading))
        // Other cells whose position colour equals this cell's; the cell itself is excluded.
        val sameColor = form.cells.filter {
            it.cell != reading.cell && it.position.color == reading.position.color
        }
        // The list is tied to written() of the lit text, so it shows only alongside that text.
        if (sameColor.isNotEmpty() && written(MindTexts.lit(reading))) {
            Text(
                "Вместе с этим включается: ${sameColor.joinToString(", ") { it.cell.title.lowercase() }}.",
                color = Palette.textMuted,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // The gate text comes last, titled by stateTitle of the reading's gate.
        TextPart(stateTitle(reading.gate), MindTexts.gate(reading))
    }
}

/** Names which sides of the swing a cell takes part in. */
private fun sides(motivation: Boolean, view: Boolean): String = when {
    motivation && view -> "мотивация и взгляд"
    motivation -> "мотивация"
    else -> "взгляд"
}

/**
 * Grid caption naming which of the cell's bonds are linked; a cell with neither gets a
 * single-space caption.
 */
private fun caption(c: MindReading): String = when {
    c.motivation.linked && c.view.linked -> "мотивация · взгляд"
    c.motivation.linked -> "мотивация"
    c.view.linked -> "взгляд"
    else -> " "
}

/**
 * True when either the motivation or the view bond is RESONANCE, so the cell lights on the own
 * side.
 */
private fun ownCell(c: MindReading): Boolean =
    c.motivation == Bond.RESONANCE || c.view == Bond.RESONANCE

/**
 * Only these two cells carry the bypass text, and only when they take part on the own side.
 */
private fun bypassCell(c: MindReading): Boolean =
    (c.cell == MindCell.BLINDSPOT || c.cell == MindCell.RULES) && ownCell(c)

/** One cell's reading as a card: title, sign line and story. */
@Composable
fun MindCellCard(c: MindReading, form: MindForm, bordered: Boolean = true) {
    // Bordered cards get the frame and inner padding; the card under the grid in MindTab passes
    // bordered = false.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (bordered) it.frame().padding(horizontal = 10.dp, vertical = 8.dp) else it },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = c.cell.title,
            color = Palette.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            sign(c),
            color = Palette.textMuted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // Mutation leads with its own text, matching its section in MindTab.
        if (c.cell == MindCell.MUTATION) {
            CellStory(c, form, cellText = MindTexts.mutation)
        } else {
            CellStory(c, form)
        }
    }
}

/**
 * Four outcomes: RESONANCE in one bond and HARMONY in the other gives the combined line, RESONANCE
 * alone or HARMONY alone gives one half, and neither reads as outside the swing.
 */
private fun sign(reading: MindReading): String {
    val own = ownCell(reading)
    val lit = reading.motivation == Bond.HARMONY || reading.view == Bond.HARMONY
    return when {
        own && lit -> "Светится, когда ум ваш, и выходит вперёд, когда уводит"
        own -> "Светится, когда ум ваш"
        lit -> "Выходит вперёд, когда ум уводит"
        else -> "В качелях не участвует"
    }
}

/*
 * Renders the "Форма" subtab of a chart view: the intro text, then either a subscription prompt or
 * the body-cell grid, the card of the opened cell, and sections on cells linked to regime
 * (питание) or place (среда). FormTab derives a BodyForm, an age flag and design rows by planet
 * from the view, and keeps the opened cell key in saveable state. Taps on a grid cell either send
 * a GateRequest through onExplore or toggle that key. WithQuestion and Ask split keyed texts into
 * blank-line paragraphs and treat paragraphs starting with "> " as questions. BodyCellCard,
 * caption, sign and stateTitle turn a CellReading's regime and place links and its gate state into
 * labels and folds.
 */
package hd.app.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.data.Account
import hd.app.data.BodyCell
import hd.app.data.BodyForm
import hd.app.data.CellReading
import hd.app.data.ChartView
import hd.app.data.FormTexts
import hd.app.data.TextKey
import hd.app.data.youngerThan30
import hd.app.theme.Palette
import hd.engine.Side

/** Подвкладка «Форма» — то, как устроено тело.
 *
 *  Без подписки после вступления показывается только приглашение подписаться. */
const val FORM_TAB: String = "Форма"

@Composable
fun FormTab(
    view: ChartView,
    subscribed: Boolean = Account.unlocked,
    openCell: BodyCell? = null,
    onExplore: ((GateRequest) -> Unit)? = null,
) {
    val chart = view.chart
    // Keyed on chart, so the form and the age flag are rebuilt only when a different chart object
    // arrives.
    val form = remember(chart) { BodyForm.of(chart) }
    val young = remember(chart) { youngerThan30(chart) }
    // getValue in the grid below throws if a cell's planet has no design-side row.
    val designOf = remember(view) { view.rows(Side.DESIGN).associateBy { it.planet } }

    /* Раскрыта одна клетка за раз; храним её ключ, и он переживает
       пересоздание экрана. */
    var opened by rememberSaveable { mutableStateOf(openCell?.key) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Texted(FormTexts.intro)

        // return@Column leaves only the Column lambda, so for non-subscribers nothing after the
        // prompt is drawn.
        if (!subscribed) {
            ForSubscribers("Форма")
            return@Column
        }

        // getValue throws unless form.regime and form.place are keys 1 to 6 of the maps below.
        Text(
            "Ваше питание — ${REGIME.getValue(form.regime)} · ваша среда — ${PLACE.getValue(form.place)}. " +
                "Что это значит — во вкладке «Здоровье Формы».",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )

        // The last GridItem argument is true for cells linked to neither regime nor place.
        QuadrantGrid(
            form.cells.map { c ->
                GridItem(
                    c.cell.key,
                    c.cell.title,
                    designOf.getValue(c.cell.planet),
                    null,
                    emptyList(),
                    caption(c),
                    !c.linked,
                )
            },
            opened,
        ) { key ->
            // С onExplore клетка открывает запрос по её воротам, иначе
            // раскрывает или сворачивает карточку клетки.
            val cell = BodyCell.entries.first { it.key == key }
            // Keys come from form.cells, so first finds a match; an unknown key would throw.
            if (onExplore != null) {
                // The request always uses the design side and cell = true, with the gate and line
                // from the cell's position.
                val position = form.cell(cell).position
                onExplore(
                    GateRequest(
                        view = view,
                        gate = position.gate,
                        line = position.line,
                        planet = cell.planet,
                        side = Side.DESIGN,
                        cell = true,
                    ),
                )
            } else {
                // Tapping the open cell closes it, and tapping another cell replaces it, so at
                // most one card is open.
                opened = if (opened == key) null else key
            }
        }
        Text(
            "Нажмите на клетку — откроется, что она значит.",
            color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
        )

        // The saved key is resolved against the current form on each recomposition.
        opened?.let {
            BodyCellCard(form.cell(BodyCell.entries.first { c -> c.key == it }))
        }

        // If no cell is linked, only the "none" text is shown. Otherwise both the regime and place
        // sections appear.
        if (form.linked.isEmpty()) {
            Section("Когда связей нет", "form") {
                Texted(FormTexts.none)
            }
        } else {
            Section("Когда питание не ваше", "form") {
                Linked(form, regime = true)
            }
            Section("Когда среда не ваша", "form") {
                // The age note appears only in the place section, and only for charts where
                // youngerThan30 is true.
                if (young) AgeNote()
                Linked(form, regime = false)
            }
        }

        // Shown only while the GRAVITY cell has no regime or place link.
        if (!form.cell(BodyCell.GRAVITY).linked) {
            Section("Что держит вашу форму", "form") {
                Texted(FormTexts.gravity)
            }
        }

        Section("Как вы меняете других", "form") {
            Texted(FormTexts.temperature)
        }
        Section("Как это устроено", "form") {
            Texted(FormTexts.how)
        }
    }
}

/**
 * Labels keyed by form.regime and form.place. Both maps hold only keys 1 to 6.
 */
private val REGIME: Map<Int, String> = mapOf(
    1 to "охотник", 2 to "собиратель", 3 to "жажда",
    4 to "прикосновение", 5 to "звук", 6 to "свет",
)
private val PLACE: Map<Int, String> = mapOf(
    1 to "пещеры", 2 to "рынки", 3 to "кухни",
    4 to "горы", 5 to "долины", 6 to "берега",
)

/** Клетки, связанные с питанием (regime) или со средой, с их прочтениями;
 *  для среды ещё и клетки, не связанные ни с тем, ни с другим. */
@Composable
private fun Linked(form: BodyForm, regime: Boolean) {
    val linked = if (regime) form.withRegime else form.withPlace
    // Unlinked cells are listed only in the place branch.
    val separate = form.cells.filter { !it.linked }
    WithQuestion(FormTexts.lead(form, regime)) {
        for (c in linked) {
            CellHeading(c.cell.title, "${c.position.gate}.${c.position.line}")
            Texted(if (regime) FormTexts.regime(c) else FormTexts.place(c))
            // When exactly one cell is linked overall, FormTexts.one follows that cell's reading.
            if (form.linked.size == 1) Texted(FormTexts.one)
        }
        // Titles are joined in lower case, e.g. "A · B".
        if (!regime && separate.isNotEmpty()) {
            CellHeading(
                "Не от питания и не от среды",
                separate.joinToString(" · ") { it.cell.title.lowercase() },
            )
            Texted(FormTexts.dissonance)
        }
    }
}

/** Текст по ключу вокруг content: обычные абзацы идут перед ним,
 *  абзацы-вопросы (начинаются с «> ») — после. */
@Composable
fun WithQuestion(key: TextKey, content: @Composable () -> Unit) {
    // A missing text becomes empty, so only content is drawn.
    val text = rememberSubject(key.subject)[key.key].orEmpty()
    // Paragraphs are separated by a line break, optional whitespace and another line break, then
    // trimmed, with empty ones dropped. E.g. "A\n\n> B?\n \nC" gives rest ["A", "C"] and ask [">
    // B?"], drawn as "A\n\nC", then content, then "> B?".
    val (ask, rest) = text.split(Regex("\\n\\s*\\n"))
        .map(String::trim).filter(String::isNotEmpty)
        .partition { it.startsWith("> ") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (rest.isNotEmpty()) Markup(rest.joinToString("\n\n"))
        content()
        if (ask.isNotEmpty()) Markup(ask.joinToString("\n\n"))
    }
}

/** Только абзацы-вопросы (начинаются с «> ») текста по ключу.
 *  Если таких нет или текста нет, ничего не показывается. */
@Composable
fun Ask(key: TextKey) {
    // Uses the same paragraph split as WithQuestion but keeps only "> " paragraphs. The safe-call
    // chain draws nothing when the key is missing or has no questions.
    rememberSubject(key.subject)[key.key]
        ?.split(Regex("\\n\\s*\\n"))
        ?.map(String::trim)
        ?.filter { it.startsWith("> ") }
        ?.takeIf { it.isNotEmpty() }
        ?.let { Markup(it.joinToString("\n\n")) }
}

/** Подпись прочтения двумя кеглями: название и под ним мелкая пометка. */
@Composable
fun CellHeading(title: String, note: String) {
    Column(modifier = Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.Top) {
        Text(title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(note, color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/**
 * Checks both links first. A cell with no link gets a single space.
 */
private fun caption(c: CellReading): String = when {
    c.regime.linked && c.place.linked -> "питание · среда"
    c.regime.linked -> "питание"
    c.place.linked -> "среда"
    else -> " "
}

@Composable
fun AgeNote() {
    Text(
        "Среда по-настоящему раскрывается примерно с 30 лет — до тех пор смотрите " +
            "на неё как на набросок.",
        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 16.sp,
    )
}

/** Карточка клетки: название, знак и свёрнутые прочтения.
 *  С bordered карточка обведена рамкой с отступами. */
@Composable
fun BodyCellCard(c: CellReading, bordered: Boolean = true) {
    // With bordered, the frame is applied before the padding, so the padding sits inside the
    // frame.
    Column(
        modifier = Modifier.fillMaxWidth()
            .let { if (bordered) it.frame().padding(horizontal = 10.dp, vertical = 8.dp) else it },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(c.cell.title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(sign(c), color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)

        WithQuestion(FormTexts.cell(c.cell)) {
            if (c.regime.linked) {
                // Fold keys combine the kind and the cell key, so each cell's folds are keyed
                // separately.
                Fold("Когда питание не ваше", "form-card regime ${c.cell.key}", 14, false) {
                    Texted(FormTexts.regime(c))
                }
            }
            if (c.place.linked) {
                Fold("Когда среда не ваша", "form-card place ${c.cell.key}", 14, false) {
                    Texted(FormTexts.place(c))
                }
            }
            // The "free" fold appears only for cells with no link. The gate fold after it is
            // always present.
            if (!c.linked) {
                // Имя клетки — со строчной: оно встаёт внутрь фразы.
                val name = c.cell.title.lowercase()
                Fold("Если $name меняется", "form-card free ${c.cell.key}", 14, false) {
                    Texted(FormTexts.free(c.cell))
                }
            }
            Fold(stateTitle(c.gate), "form-card gate ${c.cell.key}", 14, false) { Texted(FormTexts.gate(c)) }
        }
    }
}

/**
 * Uses the same branch order as caption: both links, regime only, place only, neither.
 */
private fun sign(c: CellReading): String = when {
    c.regime.linked && c.place.linked -> "Подаёт знак, когда питание или среда не ваши"
    c.regime.linked -> "Подаёт знак, когда питание не ваше"
    c.place.linked -> "Подаёт знак, когда среда не ваша"
    else -> "Ни с питанием, ни со средой не связана"
}

/** Заголовок свёрнутой части о воротах клетки по их состоянию. */
fun stateTitle(state: hd.engine.GateState) = when (state) {
    // Only IN_CHANNEL and HANGING have their own titles. Every other gate state gets the fallback.
    hd.engine.GateState.IN_CHANNEL -> "Это у вас постоянно"
    hd.engine.GateState.HANGING -> "Оживает рядом с другими"
    else -> "Зависит от тех, кто рядом"
}

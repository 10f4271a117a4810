/*
 * Builds the settings screen from the saved charts and the subscription state read from Purchases
 * on each composition. The chart list decides which rows appear, how the close-person row is
 * worded and whether the add-chart action shows, while navigation and picking are handed back to
 * the caller through callbacks.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.ThinSwitch
import hd.app.chart.CloseConfirm
import hd.app.data.Account
import hd.app.data.Engine
import hd.app.data.Folder
import hd.app.data.FractalLevel
import hd.app.data.FractalMark
import hd.app.data.KinWay
import hd.app.data.MyChart
import hd.app.data.Pull
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.TransitAlerts
import hd.app.data.TransitWeek
import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.app.theme.PlatformBits
import hd.engine.HdType
import hd.engine.Side
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Lays out the settings page: the top bar, the chart choice rows (only with a live subscription),
// the sync, alerts and telemetry sections, and the "add chart" action when there are no charts.
@Composable
fun SettingsScreen(charts: List<SavedChart>, onMenu: () -> Unit, onPickClose: () -> Unit,
                   onNew: () -> Unit) {
    val mine = MyChart.among(charts)
    val theirs = MyChart.partnerAmong(charts)
    // A null subscription hides both chart rows and their dividers, so the page starts with the
    // sync section.
    val subscription = Purchases.live
    Column(Modifier.fillMaxSize()) {
        TopBar("Настройки", NavIcon.MENU, onMenu)
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = if (charts.isEmpty()) 88.dp else 0.dp)
            ) {
                if (subscription != null) {
                    // This row passes an empty onChange, so tapping it does nothing; its text only
                    // reports which chart the subscription uses.
                    ChartChoice(
                        title = "Моя карта",
                        detail = mine?.name
                            ?: "Карты подписки нет на этом телефоне — верните её в «Моих покупках»",
                        enabled = mine != null,
                        tappable = false,
                        onClick = {},
                        description = "Карта, на которую оформлена подписка: в списке карт рядом с её именем " +
                            "стоит «это я». По ней — «Влияние погоды на меня», лунные циклы и " +
                            "уведомления. Сменить её в оформленной подписке нельзя — следующую подписку " +
                            "можно оформить на другую карту."
                    )
                    HorizontalDivider(color = Palette.outline)
                    // Read separately from theirs so the row can tell a chosen partner whose chart
                    // is missing here from no partner at all.
                    val close = Purchases.liveClose
                    ChartChoice(
                        title = "Близкий человек",
                        detail = when {
                            theirs != null -> theirs.name
                            close != null -> "Его карты нет на этом телефоне"
                            charts.size < 2 -> "Нужна ещё одна карта — близкого человека"
                            else -> "Не выбран"
                        },
                        enabled = theirs != null,
                        tappable = charts.size >= 2,
                        onClick = onPickClose,
                        description = "Открывает вашу пару целиком: все вкладки отношений, транзиты пары и " +
                            "уведомления о них, а во «Влиянии окружения» — этого человека. Его личная " +
                            "расшифровка сюда не входит. Сменить близкого можно не раньше чем через 30 " +
                            "дней после выбора" + (close?.takeIf { !it.changeable }?.let { " — с ${day(it.changeFrom)}" } ?: "") + "."
                    )
                    HorizontalDivider(color = Palette.outline)
                }
                SyncSetting()
                HorizontalDivider(color = Palette.outline)
                // Alerts depend on Purchases.subscribed, not on the live subscription, and have no
                // divider of their own after them.
                if (Purchases.subscribed) AlertsSetting(charts)
                TelemetrySetting()
                HorizontalDivider(color = Palette.outline)
            }
            // Drawn inside the Box after the scrolling column, so the action sits on top of it at
            // the bottom centre.
            if (charts.isEmpty()) {
                BottomActions(Modifier.align(Alignment.BottomCenter)) {
                    BottomAction("Добавить карту", Icons.Default.Add, onClick = onNew)
                }
            }
        }
    }
}

/*
 * Builds a settings-list choice row with a title, a detail line, an optional chevron and a muted
 * description underneath, plus a helper that renders an instant as a local date string. The same
 * tappable flag drives both tap handling and the chevron, so a row shows the arrow exactly when it
 * responds to taps.
 */
// Formats an instant as a date in the system time zone.
private fun day(at: Instant): String = at.atZone(ZoneId.systemDefault()).format(Formats.date)

@Composable
private fun ChartChoice(
    title: String,
    detail: String,
    enabled: Boolean,
    tappable: Boolean,
    onClick: () -> Unit,
    description: String,
) {
    // The click handler is attached only while tappable is true; otherwise taps do nothing and
    // onClick is never invoked.
    Column(modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = tappable, onClick = onClick)
        .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all width left after the chevron, so long text wraps
            // rather than pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
                // The enabled flag only changes the detail colour; it has no effect on clicking.
                Text(detail, fontSize = 13.sp, color = if (enabled) Palette.text else Palette.textMuted)
            }
            if (tappable) {
                // The icon has a null contentDescription, so accessibility services skip it.
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = Palette.textMuted,
                    modifier = Modifier.offset(y = 1.5.dp).size(20.dp),
                )
            }
        }
        Text(
            description,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            color = Palette.textMuted,
            modifier = Modifier.padding(top = 6.dp, end = 8.dp),
        )
    }
}

/*
 * Shows a picker over saved charts: a search field whose text filters the folder pages, and rows
 * that flag the chart whose id equals chosen and report taps through onPicked. When a self chart
 * is given and the account is unlocked, fractal marks for every chart are computed once in the
 * background, then shown under each row and handed to the scan actions.
 */
// Выбор человека из сохранённых карт: поле поиска и страницы папок со строками выбора.
@Composable
fun PersonPickScreen(charts: List<SavedChart>, folders: List<Folder>, chosen: String?, self: SavedChart? = null, onPicked: (SavedChart) -> Unit) {
    // The query survives recomposition, and besides filtering it also gates the scan actions,
    // which appear only while it is blank.
    var query by remember { mutableStateOf("") }
    // Scan actions need both a self chart and an unlocked account, and this is re-read on every
    // recomposition.
    val scan = self != null && Account.unlocked
    // Фрактальные метки только в открытой версии: считаем их для всей папки в фоне.
    // Бесплатная версия список не трогает.
    val marks by produceState<Map<String, FractalMark>?>(null, key1 = self?.id, key2 = charts) {
        // Returning here leaves marks null, so footers stay empty and scanActions receives null.
        if (self == null || !Account.unlocked) return@produceState
        // The producer restarts when self's id or the charts list changes, cancelling any
        // unfinished computation, and marks stays null until the first result arrives.
        value = withContext(Dispatchers.Default) { personMarks(self, charts) }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Строка поиска передаётся в страницы папок.
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = { Text("Поиск по имени или датам") }, leadingIcon = { Text("🔍") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // Страницы папок; выбранная карта отмечена, под картой — её фрактальная метка, если есть.
        FolderPages(charts, folders, query, "Карт пока нет",
            "Кто рядом с вами? Близкий человек отмечен в «Настройках»") { list, empty ->
            PickRows(list, empty, { it.id == chosen }, footer = { c ->
                marks?.get(c.id)?.let { fractalNote(it) }
            }, actions = if (scan && query.isBlank()) {
                { FractalGroups(list, marks, onPicked) }
            } else null, onPicked = onPicked)
        }
    }
}

/*
 * Renders the transit-notification part of the settings screen: a column of toggles, one per alert
 * kind, then a row and dialog for picking the delivery hour. Each toggle reads its stored flag
 * from TransitAlerts and writes it back through TransitAlerts.set. Switching a toggle on first
 * goes through the platform permission request, so the flag only changes once permission is
 * granted. The gap and moon toggles appear only when the chart built from the subscribed entry has
 * gaps or is a reflector. Two local flags track a refused permission and whether the hour dialog
 * is open.
 */
@Composable
private fun AlertsSetting(list: List<SavedChart>) {
    val platform = Platform.current
    // hasChart needs both the availability check on the list and platform alert support. It sets
    // the enabled state and the shown checked value of every toggle except the pair one.
    val hasChart = TransitAlerts.available(list)
        && platform.alerts
    val subscribed = Purchases.me(list)
    // Keyed on subscribed, so the chart is rebuilt only when that value changes. It is null when
    // subscribed is null.
    val chart = remember(subscribed) { subscribed?.let { Engine.chart(it.moment.instant) } }
    // A null chart counts as having no gaps, so that toggle stays hidden.
    val hasGaps = chart != null && TransitWeek.hasGaps(chart)
    // With a null chart, chart?.type is null and the comparison is false.
    val hasDrop = chart?.type == HdType.REFLECTOR
    // Set by any toggle's permission result. It stays true until a later request is granted.
    var denied by remember { mutableStateOf(false) }
    var pickHour by remember { mutableStateOf(false) }

    // Turning off calls set(false) at once, with no permission request. Turning on asks the
    // platform and calls set(true) only when granted. A refusal leaves the stored flag as it was
    // and only raises denied.
    fun turn(on: Boolean, set: (Boolean) -> Unit) {
        if (!on) {
            set(false)
            return
        }
        platform.askAlertPermission { granted ->
            denied = !granted
            if (granted) set(true)
        }
    }

    // The first failing requirement wins. For example, a phone without alert support shows the
    // phone message even when the user is subscribed. The value is null only when every check
    // passes.
    val detail = when {
        !platform.alerts -> "Приходят в приложении на телефоне"
        !Purchases.subscribed -> "Для подписчиков"
        subscribed == null -> "Сначала выберите «Мою карту»"
        !Purchases.subscribedFor(subscribed) -> "Карты, на которую оформлена подписка, нет среди ваших карт"
        else -> null
    }

    // The checked state is forced off while hasChart is false, but the stored flag is not cleared.
    // It shows again once the requirements are met.
    val onCenters = TransitAlerts.centers && hasChart
    AlertToggle(
        title = "Уведомления о транзитах",
        value = detail,
        about = "Когда транзит определяет один из ваших открытых центров. Приходят раз в день, в выбранный час, и говорят обо всём до того же часа завтра: если транзит ночью, вы узнаете о нём накануне, а ночью телефон молчит. За три дня до вашего сезона — что он скоро начнётся.",
        checked = onCenters,
        showSwitch = hasChart,
    ) { value -> turn(value) { TransitAlerts.set(centers = it) } }

    // Unlike the main toggle, this subtitle says only "for subscribers" whenever hasChart is
    // false, whatever condition actually failed.
    if (hasGaps) {
        HorizontalDivider(color = Palette.outline)
        AlertToggle(
            title = "Когда закрывается разрыв",
            value = if (hasChart) null else "Для подписчиков",
            about = "Транзит достраивает мост между частями вашей карты, и на это время она работает как одно целое. Приходит в той же утренней сводке.",
            checked = TransitAlerts.gaps && hasChart,
            showSwitch = hasChart,
        ) { value -> turn(value) { TransitAlerts.set(gaps = it) } }
    }
    // Shown only for a reflector chart. It follows the same subtitle and enabled rules as the gap
    // toggle.
    if (hasDrop) {
        HorizontalDivider(color = Palette.outline)
        AlertToggle(
            title = "Лунный календарь",
            value = if (hasChart) null else "Для подписчиков",
            about = "Какие каналы замкнёт Луна до того же часа завтра, на сколько и каким типом вы в эти часы будете. Приходит в той же утренней сводке.",
            checked = TransitAlerts.moon && hasChart,
            showSwitch = hasChart,
        ) { value -> turn(value) { TransitAlerts.set(moon = it) } }
    }
    // The sleep-transit toggle is always shown, whatever the chart is.
    HorizontalDivider(color = Palette.outline)
    AlertToggle(
        title = "Транзиты сна",
        value = if (hasChart) null else "Для подписчиков",
        about = "Ночи, когда небо касается порталов вашей карты сна или замыкает канал, которого у вас днём нет — через слабую точку или на одну ночь. О каждой — один раз: в утренней сводке перед этой ночью и наутро после. Долгие транзиты медленных планет — один раз, когда начинаются.",
        checked = TransitAlerts.portals && hasChart,
        showSwitch = hasChart,
    ) { value -> turn(value) { TransitAlerts.set(portals = it) } }
    HorizontalDivider(color = Palette.outline)
    // The pair toggle has its own availability check, so it can be enabled or disabled
    // independently of hasChart.
    val hasPair = TransitAlerts.pairAvailable(list)
        && platform.alerts
    // Same order of checks as detail, with the partner check last. A missing partner is reported
    // only after the subscription checks pass.
    val pairDetail = when {
        !platform.alerts -> "Приходят в приложении на телефоне"
        !Purchases.subscribed -> "Для подписчиков"
        subscribed == null -> "Сначала выберите «Мою карту»"
        !Purchases.subscribedFor(subscribed) -> "Карты, на которую оформлена подписка, нет среди ваших карт"
        MyChart.partnerAmong(list) == null -> "Сначала выберите близкого человека"
        else -> null
    }
    AlertToggle(
        title = "Транзиты пары",
        value = pairDetail,
        about = "Когда небо на время закрывает окно вашей пары, даёт ей голос или действие. Приходят отдельным уведомлением в тот же час и открывают вкладку «Транзиты» в «Отношениях» — там и всё остальное: разрыв, отношения, каналы между вами.",
        checked = TransitAlerts.pair && hasPair,
        showSwitch = hasPair,
    ) { value -> turn(value) { TransitAlerts.set(pair = it) } }
    // Shown below the pair toggle no matter which toggle's request was refused.
    if (denied) {
        Text(
            text = "Телефон не разрешил уведомления. Включить их можно в настройках телефона, раздел приложения My Design.",
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            color = Palette.design, fontSize = 12.sp, lineHeight = 16.sp,
        )
    }
    // The hour row appears only while TransitAlerts reports alerts enabled and hasChart holds.
    // Tapping anywhere in the row opens the dialog.
    if (TransitAlerts.enabled && hasChart) {
        HorizontalDivider(color = Palette.outline)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { pickHour = true }
                .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Во сколько присылать", color = Palette.text,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(text = hourText(TransitAlerts.hour), color = Palette.text, fontSize = 13.sp)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null,
                modifier = Modifier.offset(y = 1.5.dp).size(20.dp), tint = Palette.textMuted)
        }
    }
    HorizontalDivider(color = Palette.outline)
    // Dismissing the dialog or pressing the confirm button only closes it. The hour changes only
    // by tapping a cell.
    if (pickHour) {
        AlertDialog(
            onDismissRequest = { pickHour = false },
            confirmButton = { TextButton({ pickHour = false }) { Text("Готово") } },
            title = { Text("Во сколько присылать") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // chunked(4) splits the 24 hours into six rows of four: 0–3, 4–7, … 20–23.
                    // Each cell takes equal weight, so the rows form an even grid.
                    for (row in (0 until 24).chunked(4)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (hour in row) {
                                // The current hour is drawn with inverted colors: a text-colored
                                // background and background-colored text.
                                val cell = hour == TransitAlerts.hour
                                // Tapping a cell stores that hour and closes the dialog in one
                                // step.
                                Box(
                                    modifier = Modifier.weight(1f)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (cell) Palette.text else Palette.outline.copy(alpha = 0.4f))
                                        .clickable { TransitAlerts.set(hour = hour); pickHour = false }
                                        .padding(vertical = 8.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = hourText(hour),
                                        color = if (cell) Palette.background else Palette.text,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            },
        )
    }
}

/*
 * Builds a settings row for an alert toggle and a short caption for a fractal mark. AlertToggle
 * shows a title, a status line, an optional switch and a description. flip sends a switch change
 * through the platform alert-permission request before applying it. fractalNote joins the level,
 * body and mind arrows, pull text and an edge hint with " · ".
 */
@Composable
fun AlertToggle(
    title: String,
    value: String?,
    about: String,
    checked: Boolean,
    showSwitch: Boolean,
    freq: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    color = Palette.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The status line uses value first, then freq, then on/off text from checked;
                // value=null, freq=null, checked=true gives "Включены". The color always follows
                // checked.
                Text(
                    value ?: freq ?: if (checked) "Включены" else "Выключены",
                    color = if (checked) Palette.text else Palette.textMuted,
                    fontSize = 13.sp,
                )
            }
            // Without showSwitch the row is read-only and onChange is never called from it.
            if (showSwitch) ThinSwitch(checked, onChange)
        }
        Text(
            about,
            color = Palette.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

// Turning alerts on asks for the permission first; a refusal is kept in [denied].
private fun Boolean.flip(setter: (Boolean) -> Unit, bits: PlatformBits, denied: MutableState<Boolean>) {
    // Turning off skips the request. setter(true) runs only inside the callback, so a refused
    // request leaves the setting as it was, and a later grant clears denied.
    if (!this) setter(false) else bits.askAlertPermission { granted ->
        denied.value = !granted
        if (granted) setter(true)
    }
}

/**
 * Pads to two digits, so 7 gives "07:00".
 */
private fun hourText(h: Int): String = "%02d:00".format(h)

/**
 * Короткая подпись к фрактальной отметке. null, если показывать нечего.
 */
fun fractalNote(m: FractalMark): String? {
    val parts = listOfNotNull(
        m.body?.let { "тело ${arrow(it)}" },
        m.mind?.let { "ум ${arrow(it)}" },
    )
    // FULL gets a head even with no body or mind part; any other level gets "фрактал" only if a
    // part exists.
    val head = when {
        m.level == FractalLevel.FULL -> "полный фрактал"
        parts.isNotEmpty()           -> "фрактал"
        else                         -> null
    }
    val side = when (m.pull) {
        Pull.OWN   -> "рядом ум звучит своим"
        Pull.AWAY  -> "рядом ум уходит от своего"
        Pull.NONE  -> null
    }
    // An edge hint needs a head; body=MINE, pull=NONE, edge=true gives "Фрактал · тело → · ≈
    // уточните его время".
    val bits = listOfNotNull(head) + parts + listOfNotNull(
        side,
        if (m.edge && head != null) "≈ уточните его время" else null,
    )
    // An empty join returns null.
    return bits.joinToString(" · ").takeIf { it.isNotEmpty() }
        ?.replaceFirstChar { it.uppercase() }
}

private fun arrow(w: KinWay) = when (w) {
    KinWay.MINE -> "→"
    KinWay.THEIRS -> "←"
    KinWay.BOTH -> "↔"
}

/*
 * Renders a bordered card that sorts saved charts by the fractal level recorded for them in a map
 * of marks keyed by chart id. While the map is null a waiting line is shown. Otherwise the charts
 * are filtered into four fixed levels, and each level that has members becomes a labelled row of
 * clickable chips that pass the chosen chart to the callback. A legend closes the card.
 */
// Fractal groups section: lists the saved charts under each fractal level.
@Composable
internal fun FractalGroups(
    charts: List<SavedChart>,
    marks: Map<String, FractalMark>?,
    onPicked: (SavedChart) -> Unit,
) {
    // Accent colour for the chip borders, drawn at half alpha below.
    val accent = Palette.side(Side.PERSONALITY)
    // One shape is shared by the card border and by each chip's clip and border, so a chip's click
    // area matches its outline.
    val shape = RoundedCornerShape(6.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .border(1.dp, Palette.outline, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Ваши фракталы среди этих карт", color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Null means the marks are not ready yet; an empty map instead falls through to the "no
        // fractals" message.
        if (marks == null) {
            Text("Считаю…", color = Palette.textMuted, fontSize = 13.sp)
        } else {
            // This list fixes the display order, and a level missing from it is never shown even
            // if charts carry it.
            val order = listOf(
                FractalLevel.FULL to "Полный фрактал",
                FractalLevel.BOTH to "Тело и ум",
                FractalLevel.BODY to "Узнаёт тело",
                FractalLevel.MIND to "Слышит ум",
            )
            // A chart with no mark, or with a mark at a level outside the list, lands in no group;
            // since a mark has one level, a chart appears in at most one group.
            val groups = order.map { (lvl, label) -> Triple(lvl, label, charts.filter { marks[it.id]?.level == lvl }) }
            // When every group is empty, only the hint and the legend are shown.
            val any = groups.any { it.third.isNotEmpty() }
            if (!any) {
                Text(
                    "Среди этих карт фракталов пока нет. Добавьте карты близких — и здесь появится, кто из них ваш.",
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp,
                )
            }
            // The label return skips only this level, not the rest of the loop.
            groups.forEach { (lvl, label, members) ->
                if (members.isEmpty()) return@forEach
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("$label · ${members.size}", color = Palette.textMuted, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A level shows at most 12 chips; 15 members give 12 chips plus a line
                        // counting the remaining 3.
                        members.take(12).forEach { sc ->
                            val mark = marks.getValue(sc.id)
                            // Only BODY and MIND take a direction from the mark's own field; FULL
                            // and BOTH get null, and so does a null field, which leaves the name
                            // without a suffix.
                            val w = when (lvl) { FractalLevel.BODY -> mark.body; FractalLevel.MIND -> mark.mind; else -> null }
                            Text(
                                "${sc.name}${w?.let { " ${arrow(it)}" } ?: ""}",
                                fontSize = 13.sp, color = Palette.text,
                                modifier = Modifier
                                    .clip(shape)
                                    .border(1.dp, accent.copy(alpha = 0.5f), shape)
                                    .clickable { onPicked(sc) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            )
                        }
                        if (members.size > 12) {
                            Text("и ещё ${members.size - 12}", color = Palette.textMuted, fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 4.dp))
                        }
                    }
                }
            }
            // The legend appears whenever marks are loaded, even when no group has members.
            Text(
                "→ вы узнаёте человека, ← он вас, ↔ взаимно. Это не оценка, подходит ли человек, — а то, узнаёте ли вы друг друга.",
                color = Palette.textMuted, fontSize = 11.sp, lineHeight = 15.sp,
            )
        }
    }
}

/*
 * Each helper does a single assignment or read of a Compose state value, so any composable reading
 * that state recomposes once a changed value is written.
 */
// Helpers that write picked values into state holders and read the fractal marks from a state.
private fun setChartState(state: MutableState<SavedChart?>, chart: SavedChart) {
  // Replaces whatever chart was held, including null, with a non-null one.
  state.value = chart
}

internal fun setTextState(state: MutableState<String>, text: String) {
  state.value = text
}

private fun setQueryState(state: MutableState<String>, text: String) {
  state.value = text
}

/**
 * Reading value inside a composable subscribes it to later changes of the map.
 */
internal fun readFractalMarks(state: State<Map<String, FractalMark>>): Map<String, FractalMark> =
  state.value

/*
 * Shows a folder-paged list of saved charts for choosing a close person, with a hint line and an
 * optional transient tip above it. Charts the current live close already fits end the screen at
 * once. Any other pick is held in state until the CloseConfirm dialog accepts it, and then
 * confirmClosePick commits it in a coroutine. The tip state is shared with that coroutine so it
 * can show and then clear a message.
 */
/**
 * Lets the user pick their close person from the saved charts, paged by folder. Charts the live close
 * already fits finish at once; any other choice is confirmed first. While the live close is locked,
 * only charts it fits can be picked.
 */
@Composable
fun ClosePickScreen(charts: List<SavedChart>, folders: List<Folder>, onDone: () -> Unit) {
    val me = MyChart.id
    val close = Purchases.liveClose
    // A null live close never locks; only an existing close that is not changeable does.
    val locked = close != null && !close.changeable
    val scope = rememberCoroutineScope()
    // A non-null value opens the confirmation dialog for that chart.
    var asking by remember { mutableStateOf<SavedChart?>(null) }
    // Kept as a MutableState object rather than a delegate so the suspend function can write it
    // after the dialog is gone.
    val tip = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        tip.value?.let {
            Text(
                it,
                Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
                color = Palette.design_0d7,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
        // Being locked implies close is non-null, so the non-null assertion holds here.
        val hint = if (locked) {
            "Сменить близкого человека можно с " + day(close!!.changeFrom)
        } else {
            "Кто ваш близкий человек? Сменить его можно будет через 30 дней"
        }
        FolderPages(charts, folders, "", "Карт пока нет", hint) { list, empty ->
            PickRows(
                list,
                empty,
                { close != null && close.fits(it) },
                { it.id != me && (!locked || close != null && close.fits(it)) },
                onPicked = { c ->
                    if (close != null && close.fits(c)) {
                        // Nothing is committed on this path.
                        onDone()
                    } else {
                        asking = c
                    }
                }
            )
        }
    }
    asking?.let { chart ->
        CloseConfirm(
            chart,
            {
                // Clearing it first dismisses the dialog before the commit runs.
                asking = null
                scope.launch { confirmClosePick(onDone, chart, tip) }
            },
            { asking = null }
        )
    }
}

/** Applies the confirmed pick, shows a short-lived tip, then closes the screen if the pick was saved. */
private suspend fun confirmClosePick(onDone: () -> Unit, c: SavedChart, tip: MutableState<String?>) {
    // Commits the pick on the server; a failure shows its message instead of the tip.
    val failed = runCatching { withContext(Dispatchers.IO) { Purchases.chooseClose(c) } }.exceptionOrNull()
    tip.value = failed?.message ?: "Изменения приняты ✨"
    // The tip stays for 2500 ms, then is removed.
    delay(2500)
    tip.value = null
    if (failed == null) onDone()
}

/*
 * Renders the transit-notification part of the settings screen: a column of toggles, one per alert
 * kind, then a row and dialog for picking the delivery hour. Each toggle reads its stored flag
 * from TransitAlerts and writes it back through TransitAlerts.set. Switching a toggle on first
 * goes through the platform permission request, so the flag only changes once permission is
 * granted. The gap and moon toggles appear only when the chart built from the subscribed entry has
 * gaps or is a reflector. Two local flags track a refused permission and whether the hour dialog
 * is open.
 */
package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Engine
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.TransitAlerts
import hd.app.data.TransitWeek
import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.engine.HdType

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
        platform.requestAlerts { granted ->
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
        subtitle = detail,
        description = "Когда транзит определяет один из ваших открытых центров. Приходят раз в день, в выбранный час, и говорят обо всём до того же часа завтра: если транзит ночью, вы узнаете о нём накануне, а ночью телефон молчит. За три дня до вашего сезона — что он скоро начнётся.",
        checked = onCenters,
        enabled = hasChart,
    ) { value -> turn(value) { TransitAlerts.set(centers = it) } }

    // Unlike the main toggle, this subtitle says only "for subscribers" whenever hasChart is
    // false, whatever condition actually failed.
    if (hasGaps) {
        HorizontalDivider(color = Palette.outline)
        AlertToggle(
            title = "Когда закрывается разрыв",
            subtitle = if (hasChart) null else "Для подписчиков",
            description = "Транзит достраивает мост между частями вашей карты, и на это время она работает как одно целое. Приходит в той же утренней сводке.",
            checked = TransitAlerts.gaps && hasChart,
            enabled = hasChart,
        ) { value -> turn(value) { TransitAlerts.set(gaps = it) } }
    }
    // Shown only for a reflector chart. It follows the same subtitle and enabled rules as the gap
    // toggle.
    if (hasDrop) {
        HorizontalDivider(color = Palette.outline)
        AlertToggle(
            title = "Лунный календарь",
            subtitle = if (hasChart) null else "Для подписчиков",
            description = "Какие каналы замкнёт Луна до того же часа завтра, на сколько и каким типом вы в эти часы будете. Приходит в той же утренней сводке.",
            checked = TransitAlerts.moon && hasChart,
            enabled = hasChart,
        ) { value -> turn(value) { TransitAlerts.set(moon = it) } }
    }
    // The sleep-transit toggle is always shown, whatever the chart is.
    HorizontalDivider(color = Palette.outline)
    AlertToggle(
        title = "Транзиты сна",
        subtitle = if (hasChart) null else "Для подписчиков",
        description = "Ночи, когда небо касается порталов вашей карты сна или замыкает канал, которого у вас днём нет — через слабую точку или на одну ночь. О каждой — один раз: в утренней сводке перед этой ночью и наутро после. Долгие транзиты медленных планет — один раз, когда начинаются.",
        checked = TransitAlerts.portals && hasChart,
        enabled = hasChart,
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
        subtitle = pairDetail,
        description = "Когда небо на время закрывает окно вашей пары, даёт ей голос или действие. Приходят отдельным уведомлением в тот же час и открывают вкладку «Транзиты» в «Отношениях» — там и всё остальное: разрыв, отношения, каналы между вами.",
        checked = TransitAlerts.pair && hasPair,
        enabled = hasPair,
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

/*
 * Builds the settings screen from the saved charts and the subscription state read from Purchases
 * on each composition. The chart list decides which rows appear, how the close-person row is
 * worded and whether the add-chart action shows, while navigation and picking are handed back to
 * the caller through callbacks.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette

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
                        label = "Моя карта",
                        name = mine?.name
                            ?: "Карты подписки нет на этом телефоне — верните её в «Моих покупках»",
                        warn = mine != null,
                        hint = false,
                        onChange = {},
                        explanation = "Карта, на которую оформлена подписка: в списке карт рядом с её именем " +
                            "стоит «это я». По ней — «Влияние погоды на меня», лунные циклы и " +
                            "уведомления. Сменить её в оформленной подписке нельзя — следующую подписку " +
                            "можно оформить на другую карту."
                    )
                    HorizontalDivider(color = Palette.outline)
                    // Read separately from theirs so the row can tell a chosen partner whose chart
                    // is missing here from no partner at all.
                    val close = Purchases.liveClose
                    ChartChoice(
                        label = "Близкий человек",
                        name = when {
                            theirs != null -> theirs.name
                            close != null -> "Его карты нет на этом телефоне"
                            charts.size < 2 -> "Нужна ещё одна карта — близкого человека"
                            else -> "Не выбран"
                        },
                        warn = theirs != null,
                        hint = charts.size >= 2,
                        onChange = onPickClose,
                        explanation = "Открывает вашу пару целиком: все вкладки отношений, транзиты пары и " +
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

package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.CloseConfirm
import hd.app.data.Folder
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.launch
import java.time.ZoneId

/** Ссылка на публичную оферту. */
private const val OFFER_URL = "https://offer.example/legal/oferta.html"
// Цена подписки на год.
private const val YEAR_PRICE = "2 508"

/**
 * Выпуск подписки на карту в 3 шага:
 *   1) подтверждение карты (твоя) — что именно откроется;
 *   2) близкий человек — выбор его карты здесь же (можно пропустить);
 *   3) срок и оплата.
 */
@Composable
fun SubscribeScreen(
    charts: List<SavedChart>,
    folders: List<Folder>,
    chart: SavedChart?,
    onLogin: () -> Unit,
    onNew: () -> Unit,
    onDone: () -> Unit
) {
    // The incoming chart is kept only if a chart with the same id is still in the list. Otherwise
    // the flow starts with no chart selected.
    var me by remember { mutableStateOf(chart?.takeIf { c -> charts.any { k -> k.id == c.id } }) }
    var step by remember {
        // This is evaluated once, when the screen is first composed. A later change to chart or
        // charts does not move the step.
        mutableStateOf(if (me != null) SubStep.ME else SubStep.PICK_ME)
    }
    var close by remember { mutableStateOf<SavedChart?>(null) }
    var asking by remember { mutableStateOf<SavedChart?>(null) }
    var done by remember { mutableStateOf<Purchase?>(null) }
    var closeError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    when (step) {
        // If no chart is selected, this step renders nothing. The same holds for PAY.
        SubStep.ME -> me?.let { chart ->
            StepPage(
                step = "Шаг 1 из 3", title = "Это вы?",
                onBack = null
            ) {
                ChartCard(chart)
                Text(
                    "Подписка оформляется на карту «${chart.name}»", fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 18.dp)
                )
                Text(
                    "Для этой карты откроется вся расшифровка, «Влияние погоды», лунные циклы, календари и уведомления.\n\nСменить карту в оформленной подписке нельзя. Отключить продление можно в любой момент в «Моих покупках»: подписка доработает до конца оплаченного срока, а следующую можно будет оформить на другую карту.",
                    fontSize = 14.sp, lineHeight = 20.sp, color = Palette.text,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top
                ) {
                    BottomAction("Да, это я") { step = SubStep.CLOSE }
                }
                // Вторичная ссылка под кнопкой — выбор другой карты.
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) { Link("Нет, другая карта") { step = SubStep.PICK_ME } }
            }
        }

        SubStep.PICK_ME -> Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // «Назад» — только если карта уже выбрана.
                if (me != null) BackLink { step = SubStep.ME }
                FolderPages(charts, folders, "",
                    emptyText = "Карт пока нет — добавьте свою", title = "Какая из карт — ваша?") { list, empty ->
                    PickRows(
                        list, empty,
                        isSelected = { c -> c.id == me?.id },
                        onPicked = { picked -> me = picked; step = SubStep.ME }
                    )
                }
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                BottomAction("Добавить карту", Icons.Default.Add, onClick = onNew)
            }
        }

        SubStep.CLOSE -> Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                BackLink { step = SubStep.ME }
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)) {
                    Text("Шаг 2 из 3", fontSize = 12.sp, color = Palette.textMuted)
                    Text("Близкий человек", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Ваша пара с ним откроется целиком: все вкладки отношений, транзиты пары и уведомления о них, а во «Влиянии окружения» — он. Его личная расшифровка сюда не входит. Выбрать можно и позже — в «Настройках».",
                        fontSize = 13.sp, lineHeight = 18.sp, color = Palette.text,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
                // The subscriber's own chart is excluded by id, so it cannot be chosen as the
                // close person.
                val others = charts.filter { c -> c.id != me?.id }
                FolderPages(others, folders, "",
                    emptyText = "Других карт пока нет — добавьте карту близкого человека") { list, empty ->
                    PickRows(
                        list, empty,
                        isSelected = { c -> c.id == close?.id },
                        onPicked = { c -> asking = c }
                    )
                }
            }
            BottomActions(Modifier.align(Alignment.BottomCenter)) {
                // Skipping clears any close person chosen on an earlier pass through this step.
                BottomAction("Пока никого") { close = null; step = SubStep.PAY }
            }
            // The dialog is drawn inside the same Box, above the list.
            asking?.let { c ->
                CloseConfirm(
                    c,
                    onConfirm = {
                        close = c
                        asking = null
                        step = SubStep.PAY
                    },
                    onDismiss = { asking = null }
                )
            }
        }

        SubStep.PAY -> me?.let { chart ->
            StepPage(
                step = "Шаг 3 из 3", title = "Срок и оплата",
                onBack = { step = SubStep.CLOSE }
            ) {
                Text("Подписка на карту «${chart.name}»", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (close == null) "Близкий человек — пока не выбран" else "Близкий человек — «${close!!.name}»",
                    fontSize = 13.sp, color = Palette.textMuted, modifier = Modifier.padding(top = 2.dp)
                )
                // The lambda is created once per scope. It still reads the current close when it
                // runs, because close is read through its state delegate.
                val finish: (Purchase) -> Unit = remember(scope) {
                    { p: Purchase ->
                        done = p
                        // A local copy is needed so the value can be smart-cast and passed to the
                        // coroutine.
                        val pickedClose = close
                        if (pickedClose == null) {
                            // Without a close person, the screen moves to DONE right away.
                            // Otherwise it moves only after setClose finishes.
                            step = SubStep.DONE
                        } else {
                            // Близкого выбрали на шаге 2 — закрепляем его после оплаты.
                            scope.launch {
                                // If setClose fails, the purchase still counts and the flow still
                                // reaches DONE. Only the exception message is kept, and it is
                                // shown on the final step.
                                closeError = runCatching { Purchases.setClose(pickedClose) }.exceptionOrNull()?.message
                                step = SubStep.DONE
                            }
                        }
                    }
                }
                // Paying and redeeming a promo code both finish through the same path, so the
                // close person is attached either way.
                PayBlock(item = chart, onLogin = onLogin, onPaid = finish)
                // Промокод на эту же подписку.
                PromoBlock(redeem = { code -> Purchases.redeem(code, "subscription", chart) }, finish)
            }
        }

        SubStep.DONE -> StepPage(
            step = null, title = "Готово", onBack = null
        ) {
            val p = done
            Text(
                "Подписка на карту «${me?.name}»" +
                    (p?.until?.let { u -> " действует до " + u.atZone(ZoneId.systemDefault()).format(Formats.date) } ?: "") + ".",
                fontSize = 15.sp, lineHeight = 21.sp
            )
            // This line appears only when a close person was chosen. closeError picks both the
            // message and its colour.
            close?.let { c ->
                val err = closeError
                Text(
                    if (err == null)
                        "Близкий человек — «${c.name}»: ваша пара открыта."
                    else
                        "Близкого человека выбрать не получилось ($err). Выберите его в «Настройках».",
                    fontSize = 14.sp, lineHeight = 20.sp,
                    color = if (err == null) Palette.text else Palette.design,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
            ) { BottomAction("Готово", onClick = onDone) }
        }
    }
}

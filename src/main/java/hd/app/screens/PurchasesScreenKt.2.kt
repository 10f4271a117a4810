package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Account
import hd.app.data.Features
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Chart tabs are only offered when PDF readings are enabled.
private val TABS: List<String> get() = if (Features.pdf) {
    listOf("Подписка", "Люди", "Пары", "Циклы", "Чеки")
} else {
    listOf("Подписка", "Чеки")
}

@Composable fun PurchasesScreen(
    charts: List<SavedChart>, onMenu: () -> Unit, onOpen: (SavedChart) -> Unit, onPair: (SavedChart, SavedChart) -> Unit,
    onCycles: (SavedChart) -> Unit,
    onLogin: () -> Unit, onSubscribe: () -> Unit, onRestore: (SavedChart) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the refresh runs once each time the screen enters composition;
    // Purchases.loaded gates the Loading state until then.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            Purchases.refresh()
        }
    }
    // With duplicate ids, the later chart in the list wins.
    val byId = charts.associateBy { it.id }
    Column(Modifier.fillMaxSize()) {
        TopBar("Мои покупки", NavIcon.MENU, onMenu)
        // Without a session, no tabs are built and only the login prompt is shown.
        if (Account.session == null) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Покупки хранятся в учётной записи", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("Войдите, чтобы увидеть подписку и купленные расшифровки.", color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(18.dp)); BottomAction("Войти", onClick = onLogin)
            }
        } else {
            // With Features.pdf off only subscriptions pass; with it on every purchase passes, so
            // this list also holds the readings split out below.
            val subs = Purchases.list.filter { it.kind == "subscription" || Features.pdf }
            // TABS is a getter re-read on every access, so it is read once here to keep the page
            // index and the labels from the same list.
            val tabs = TABS
            TabPager(tabs) {
                // Every tab other than "Подписка" falls through to the same readings list.
                when (tabs[it]) {
                    "Подписка" -> {
                        if (!Purchases.loaded) Loading()
                        else if (subs.isEmpty()) Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Подписка не оформлена", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            Text("HD Schematic Premium за $MONTH_PRICE ₽/мес — даёт разборы через ИИ и неограниченное число своих карт.", color = Palette.textMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(18.dp)); BottomAction("Оформить подписку", onClick = onSubscribe)
                        } else LazyColumn(Modifier.fillMaxSize()) {
                            item { Text("Активная подписка", color = Palette.textDim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(12.dp, 0.dp, 12.dp, 4.dp)) }
                            item { Block(padCard = false) {
                                subs.forEachIndexed { index, p ->
                                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text("Premium · ежемесячно", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                            Text("Куплено ${shortDate(p.purchasedAt)}", color = Palette.textDim, fontSize = 11.sp)
                                            val until = subscriptionPeriodEnd(p.purchasedAt).millis
                                            // A period ending exactly now already counts as
                                            // expired.
                                            Text(if (until > System.currentTimeMillis()) "Действует до ${shortDate(until)}" else "Истекла ${shortDate(until)}",
                                                color = Palette.textDim, fontSize = 11.sp)
                                        }
                                        Text("$MONTH_PRICE ₽", color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                    // Dividers go only between subscription rows, never after the
                                    // last.
                                    if (index != subs.lastIndex) Hairline()
                                }
                            } }
                            item { Text("Поиск квоты и авторизация — на возможности, не на сервере.", color = Palette.textDim, fontSize = 11.sp, modifier = Modifier.padding(12.dp)) }
                        }
                    }
                    else -> {
                        // With Features.pdf off, subs holds only subscriptions, so this is empty
                        // and the "Чеки" tab shows the empty state.
                        val readings = subs.filter { p -> p.kind != "subscription" }
                        if (!Purchases.loaded) Loading()
                        else if (readings.isEmpty()) EmptyStateBlock("Своих данных пока нет", "Здесь появятся купленные расшифровки")
                        else LazyColumn(Modifier.fillMaxSize()) {
                            items(readings.size) { index ->
                                val r = readings[index].chartId
                                // A purchase whose chart is no longer among the saved charts gets
                                // a row that restores it from a stub built from its id.
                                val chart = byId[r]
                                if (chart != null) ReadingRow(chart, onOpen, onPair, onCycles) else Row(
                                    Modifier.fillMaxWidth().clickable { onRestore(MockData.stubChart(r)) }.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) { Text(MISSING, color = Palette.danger, fontSize = 12.sp, modifier = Modifier.weight(1f)) }
                                // Unlike the subscription block, every reading row, including the
                                // last, is followed by a divider.
                                Hairline()
                            }
                        }
                    }
                }
            }
        }
    }
}

private const val MISSING = "Карта удалена"

private const val MONTH_PRICE = 299

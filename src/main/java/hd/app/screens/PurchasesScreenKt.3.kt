package hd.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.sp
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the note off the main thread, then stores it in the given state.
internal fun PurchasesScreen_refresh(scope: CoroutineScope, state: MutableState<String>): Job =
    scope.launch {
        // Only the load runs on IO. The state write below waits for it and runs back in the
        // scope's own context.
        val note = withContext(Dispatchers.IO) { loadNote() }
        state.value = note
    }

/**
 * Shows one of three states: no subscription (offer plus subscribe button), active, or ended. The
 * chart lookup and restore field apply to the active and ended states.
 */
@Composable
internal fun SubscriptionTab(charts: Map<String, SavedChart>, onHome: (SavedChart) -> Unit, onSubscribe: () -> Unit) {
    val sub = Purchases.subscription
    val shape = RoundedCornerShape(16.dp)
    Box(modifier = Modifier.padding(16.dp)
        .fillMaxWidth()
        .border(1.dp, Palette.outline, shape)
        .clip(shape)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
            if (sub != null) {
                // A subscription whose chart id has no entry in charts yields a null chart. It is
                // then titled "Своя карта" and gets the restore field.
                val chart = charts[sub.chart]
                ChartHead(chart, chart?.name ?: "Своя карта",
                    if (chart?.id == MyChart.id) "это я" else null, plan(sub))
                // No saved chart for this subscription: offer to restore it.
                if (chart == null) RestoreField(sub, false, onHome, false)
                Spacer(Modifier.height(12.dp))
                // The promo check comes first, so an active promo subscription never shows renewal
                // text or RenewControl.
                if (sub.active && sub.promo != null) {
                    // Promo subscription: no payment involved.
                    Text("Действует до ${day(sub.until)}", fontSize = 14.sp)
                    Text("Оформлена по промокоду ${sub.promo} · без оплаты",
                        color = Palette.textMuted, fontSize = 12.sp)
                } else if (sub.active) {
                    Text("Действует до ${day(sub.until)}", fontSize = 14.sp)
                    // Renewal on: next date and price; off: the subscription ends on that date.
                    Text(if (sub.renew)
                        "Продлится ${day(sub.until)}" + (if (sub.price > 0) " · ${sub.price} ₽" else "")
                    else
                        "Продление отключено — подписка закончится в этот день",
                        color = Palette.textMuted, fontSize = 12.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    RenewControl(sub)
                } else {
                    // An ended subscription shows only its end date, promo or not, with no renewal
                    // control.
                    Text("Закончилась ${day(sub.until)}", fontSize = 14.sp)
                }
            } else {
                Text("Подписка", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Всё о вас: постоянное и живое — транзиты, Луна, лунные циклы, календари, " +
                    "уведомления. И близкий человек: ваша пара целиком и её транзиты.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                // This price is fixed text, independent of sub.price.
                Text("299 ₽ в месяц", modifier = Modifier.padding(top = 10.dp),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                BottomAction("Оформить подписку", onClick = onSubscribe)
            }
        }
    }
}

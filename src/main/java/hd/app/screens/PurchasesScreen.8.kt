package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This excerpt of the screen's file holds the promo-code field logic, the footer link,
// and the date, plan and cycle-name helpers.

/** checks the promo code off the main thread, shows the answer and clears the field once it was accepted */
private fun promoApply(
    me: SavedChart?,
    scope: CoroutineScope,
    answer: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Without a chart nothing is sent and busy stays unchanged.
    if (me == null) {
        answer.value = false to "Карты подписки нет на этом телефоне — верните её выше"
        return
    }
    // Set before the launch so that promoDone refuses a second submit while this check runs.
    busy.value = true
    // Read once, before the redeem call can change the subscription state.
    val extending = Purchases.subscription?.active == true
    scope.launch {
        answer.value = withContext(Dispatchers.IO) { Purchases.redeem(me, code.value, extending) }
        busy.value = false
        // Only an accepted code is cleared; a rejected one stays in the field for editing.
        if (answer.value?.first == true) code.value = ""
    }
}

/** keyboard "done" action of the promo field: submits a non-blank code unless a check is already running */
private fun promoDone(
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    me: SavedChart?,
    scope: CoroutineScope,
    answer: MutableState<Pair<Boolean, String>?>,
): KeyboardActionScope.() -> Unit = {
    if (code.value.isNotBlank() && !busy.value) promoApply(me, scope, answer, busy, code)
}

/** plan label from the length of the paid period: more than 40 days is a year */
private fun plan(p: Purchase): String? = p.until?.let {
    // 3456000 seconds is 40 days, so a 30-day period reads "Месяц" and a 365-day one "Год"; with
    // no end date the label is null.
    if (it.epochSecond - p.created.epochSecond > 3456000L) "Год" else "Месяц"
}

/**
 * A missing instant shows a dash; dates use the device time zone.
 */
private fun Instant?.day() = this?.atZone(ZoneId.systemDefault())?.format(Formats.date) ?: "—"

/** readable name for a solar cycle or transit key */
fun cycleName(key: String?): String = when {
    key == null -> "Цикл"
    key.startsWith("solar-") -> "Солнечное возвращение ${key.removePrefix("solar-")}"
    // Any suffix other than "1" or "2" reads as the third return.
    key.startsWith("saturn-") -> "Возврат Сатурна, " + when (key.removePrefix("saturn-")) {
        "1" -> "первый"; "2" -> "второй"; else -> "третий"
    }
    key == "uranus" -> "Оппозиция Урана"
    key == "chiron" -> "Возврат Хирона"
    key == "lunar" -> "Лунный цикл"
    else -> key
}

@Composable
private fun FootLink(label: String, onTap: () -> Unit) =
    Text(label, modifier = Modifier.clickable(onClick = onTap).padding(vertical = 6.dp), fontSize = 13.sp,
         textDecoration = TextDecoration.Underline)

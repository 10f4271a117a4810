package hd.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchase
import hd.app.theme.Palette
import kotlinx.coroutines.launch

// ─── Управление подпиской ───────────────────────────────────────────────────
@Composable
private fun RenewControl(purchase: Purchase) {
    val scope = rememberCoroutineScope()
    var confirmCancel by remember { mutableStateOf(false) }
    var enabling by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    // The server's answer is written back to purchase.renew. A thrown exception's message becomes
    // msg, so a null message leaves no text.
    fun set(renew: Boolean) = scope.launch {
        msg = null
        try {
            val r = Api.setRenew(purchase.vpnID, renew)
            purchase.renew = r.renew
            // Success means the server's returned flag matches the request. Only a successful
            // cancel resets the local flags; after enabling, purchase.renew is true, so the
            // consent branch no longer shows even though enabling stays set.
            if (purchase.renew == renew) { if (!renew) { confirmCancel = false; enabling = false; consent = false } }
            else msg = if (renew) "Не удалось включить продление" else "Не удалось отменить"
        } catch (e: Exception) { msg = e.message }
    }

    // согласие для включения продления (пользователь ещё не дал автоплатёж)
    if (!purchase.renew && enabling) {
        // Any plan other than "Год" is described as monthly.
        val period = if (plan(purchase) == "Год") "год" else "месяц"
        Text(
            "Автоматическое продление: ${purchase.price} ₽ раз в $period, " +
                "следующее списание — ${day(purchase.until)}", fontSize = 13.sp, lineHeight = 18.sp
        )
        ConsentBox(consent) { consent = it }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Outlined("Включить продление", consent) { set(true) }
            TextButton(onClick = { enabling = false; consent = false }) { Text("Отмена", fontSize = 12.sp) }
        }
        msg?.let { Text(it, color = Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
        // The early return hides the normal button and the cancel strip while consent is being
        // asked, so msg is drawn here too.
        return@RenewControl
    }

    Box(Modifier.fillMaxWidth()) {
        if (purchase.renew) Outlined("Отменить продление") { confirmCancel = true }
        else Outlined("Включить продление") { enabling = true }
        // matchParentSize gives the strip exactly the button's bounds. The full-width offset makes
        // it slide in and out from the right edge.
        AnimatedVisibility(
            confirmCancel,
            modifier = Modifier.matchParentSize(),
            enter = slideInHorizontally(tween(220)) { it },
            exit = slideOutHorizontally(tween(180)) { it }
        ) {
            // Полоса подтверждения перекрывает кнопку целиком; текст отступает
            // на 12dp от левого края полосы.
            Row(
                Modifier
                    .fillMaxSize()
                    .background(Palette.centerEmpty, RoundedCornerShape(10.dp))
                    .padding(start = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) pushes both buttons to the right end.
                Text("Отменить продление?", Modifier.weight(1f), fontSize = 14.sp)
                TextButton(onClick = { set(false) }) { Text("Отменить", fontSize = 12.sp) }
                TextButton(onClick = { confirmCancel = false }) { Text("Назад", fontSize = 12.sp) }
            }
        }
    }
    msg?.let { Text(it, color = Palette.design, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
}

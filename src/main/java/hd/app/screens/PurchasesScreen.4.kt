package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchase
import hd.app.data.SavedChart
import hd.app.theme.Palette
import java.time.Instant

// One row of the purchase history: what was bought, for which chart, when and for how much.
@Composable
private fun ReceiptRow(p: Purchase, charts: Map<String, SavedChart>) {
    // A purchase can outlive its chart; a missing chart id falls back to a placeholder label
    // instead of failing.
    val name = charts[p.chart]?.name ?: "карта удалена"
    // Any kind other than the three listed is labelled by its cycle.
    val title = when (p.kind) {
        "person" -> "Расшифровка · $name"
        "pair" -> "Пара $name + ${p.chart2?.let { charts[it]?.name } ?: "карта удалена"}"
        "subscription" -> "Подписка · $name"
        else -> "${cycleName(p.cycle)} · $name"
    }
    // A promo code outranks the zero-price note, so a free purchase made with a promo shows the
    // code rather than "без оплаты".
    val sub = day(p.created) + when {
        p.promo != null -> " · промокод ${p.promo}"
        p.price == 0 -> " · без оплаты"
        else -> ""
    }
    PurchaseRow(
        onClick = null, leading = null, title = title, subtitle = sub, date = null,
        trailing = "${p.price} ₽",
    )
}

@Composable
private fun PurchaseRow(
    onClick: (() -> Unit)?, leading: (@Composable () -> Unit)?,
    title: String, subtitle: String, date: Instant?,
    trailing: String? = null,
) {
    // Clickable only when onClick is given, so receipt rows stay inert.
    Column(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
            }
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, fontSize = 12.sp, color = Palette.textMuted)
            }
            // An explicit trailing text wins over the date
            val right = trailing ?: date?.let { day(it) }
            if (right != null) Text(
                right,
                fontSize = 12.sp,
                color = if (trailing != null) Palette.text else Palette.textMuted,
            )
        }
        HorizontalDivider(Modifier.padding(start = 16.dp), color = Palette.outline)
    }
}

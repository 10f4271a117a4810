package hd.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.PromoLine
import hd.app.data.Account
import hd.app.data.Purchase
import hd.app.theme.Palette

/**
 * The caller must pass a modifier because it sets the box's size; highlighting only changes border
 * width, border color and fill.
 */
@Composable
private fun PlanBox(
    title: String,
    price: String,
    caption: String,
    highlighted: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Order matters: border, clip and background share one shape so their corners line up. Clip
    // comes before background and clickable so the fill and touch ripple stay inside the rounded
    // corners. Padding is last, so the whole box, padding included, takes the click.
    Column(
        modifier =
            modifier
                .border(
                    if (highlighted) 2.dp else 1.dp,
                    if (highlighted) Palette.text else Palette.outline,
                    shape,
                )
                .clip(shape)
                .background(if (highlighted) Palette.centerEmpty else Palette.background)
                .clickable(onClick = onClick)
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Palette.textMuted, fontSize = 13.sp)
        Text(price, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(caption, color = Palette.textMuted, fontSize = 12.sp)
    }
}

/**
 * Блок промокода под подпиской: строка ввода получает [enter],
 * а [onPaid] — полученную покупку.
 */
@Composable
private fun PromoBlock(
    enter: (String) -> Purchase?,
    onPaid: (Purchase) -> Unit,
) {
    // Промо доступно только при активной сессии.
    if (Account.session == null) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both callbacks go to PromoLine unchanged.
        PromoLine(enter, onPaid)
    }
}

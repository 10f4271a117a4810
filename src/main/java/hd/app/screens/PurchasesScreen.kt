package hd.app.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchase
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.theme.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Switches renewal of the purchase on the IO dispatcher, stores the returned text as the error
 *  and resets the asking, enabling and agreed flags. */
private fun renewControlSet(
    scope: CoroutineScope, purchase: Purchase, error: MutableState<String>,
    asking: MutableState<Boolean>, enabling: MutableState<Boolean>, agreed: MutableState<Boolean>, on: Boolean
): Job = scope.launch {
    // The flags are reset only after the server call returns, so the asking and enabling states
    // stay on for the whole request and the returned text is in place before they clear.
    error.value = withContext(Dispatchers.IO) { Server.setRenew(purchase, on) }
    asking.value = false
    enabling.value = false
    agreed.value = false
}

@Composable
private fun Outlined(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // 50 is a percent of the height, giving a pill shape, and the clip keeps the click ripple
    // inside the border.
    val shape = RoundedCornerShape(50)
    Text(
        text = label, color = if (enabled) Color.Unspecified else Palette.textMuted,
        fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier
            .border(1.dp, Palette.outline, shape)
            .clip(shape)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

/** A purchase row for a saved chart with its PDF link; if the chart was deleted, a MissingRow
 *  that hands the tap to onMissing. */
@Composable
fun PersonRow(purchase: Purchase, chart: SavedChart?, onOpen: (SavedChart) -> Unit, onMissing: (SavedChart) -> Unit) {
    if (chart == null) {
        MissingRow("Карта удалена", purchase, listOf(false), onMissing)
        // Returns early, so a deleted chart never gets a PDF link.
        return
    }
    PurchaseRow({ onOpen(chart) }, { ChartIcon(chart) }, chart.name, chartLine(chart), purchase.created)
    PdfLink(purchase)
}

/**
 * The PDF download link on a purchase row — a live link while the file is on the server,
 * otherwise a note that it was deleted.
 */
@Composable
private fun PdfLink(purchase: Purchase) {
    // Read here because the composition local cannot be read inside the non-composable click
    // lambda.
    val uriHandler = LocalUriHandler.current
    // Copied into a local val so the null checks below smart-cast it and the click lambda captures
    // that same value.
    val file = purchase.file
    // runCatching keeps a failing openUri, such as when no app can open the link, from crashing
    // the screen.
    Text(
        text = if (file != null) "Скачать PDF · до ${day(purchase.fileUntil)}"
               else "Файл PDF удалён — прошло 14 дней",
        fontSize = 13.sp,
        color = if (file != null) Palette.text else Palette.textMuted,
        textDecoration = if (file != null) TextDecoration.Underline else null,
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
            .then(if (file != null) Modifier.clickable { runCatching { uriHandler.openUri(Server.url + file) } }
                  else Modifier)
    )
}

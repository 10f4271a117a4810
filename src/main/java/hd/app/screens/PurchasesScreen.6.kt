package hd.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.theme.Palette

@Composable
private fun Empty(title: String, message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 28.dp, top = 48.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            message,
            color = Palette.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

// The footer links: activate a promo code, refresh, contact support.
@Composable
private fun Footer(
    note: String?,
    chart: SavedChart,
    onRefresh: () -> Unit,
    onUnavailable: () -> Unit,
) {
    // CompositionLocals can only be read during composition, so the handler is captured here for
    // use inside the click lambda.
    val uri = LocalUriHandler.current
    // Local flag that never resets here: once set, the field stays until this footer leaves
    // composition.
    var promo by remember { mutableStateOf(false) }
    // Keyed on onUnavailable so the lambda keeps its identity across recompositions but picks up a
    // new callback.
    val onPromo = remember(onUnavailable) {
        {
            // The promo field is shown only with a live purchases connection;
            // otherwise the caller handles it.
            if (Purchases.live != null) promo = true else onUnavailable()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The field replaces the link rather than appearing beside it.
        if (promo) {
            PromoField(chart)
        } else {
            FootLink("Ввести промокод", onPromo)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FootLink("Не видите покупку? Обновить", onRefresh)
            FootLink(
                "Поддержка",
                remember(uri) {
                    {
                        // openUri throws when no app can open the link; runCatching drops the
                        // failure, so the tap does nothing instead of crashing.
                        runCatching {
                            uri.openUri("mailto:support@helpdesk.example")
                        }
                    }
                },
            )
        }
        // A null note adds no row and no top padding.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(top = 8.dp),
                color = Palette.textMuted,
                fontSize = 12.sp,
            )
        }
    }
}

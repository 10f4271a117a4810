package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.data.PayStart
import hd.app.data.SavedChart
import hd.app.theme.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCheckedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeCheckedState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readAgreedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeAgreedState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readPayStart(state: MutableState<PayStart?>): PayStart? = state.value

private fun readBusyState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusyState(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun readPayText(state: MutableState<String>): String = state.value

// Ignores taps while a payment start is already in progress.
private fun onPayClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    chart: SavedChart,
    agreed: MutableState<Boolean>,
    payStart: MutableState<PayStart?>,
    checked: MutableState<Boolean>,
    uriHandler: UriHandler,
) {
    // Check and set busy before launching, so a second tap arriving before the coroutine starts is
    // rejected. This function never clears busy.
    if (readBusyState(busy)) return
    writeBusyState(busy, true)
    // Clears the previous attempt's message before a new attempt starts.
    setPayBlockText(text, null)
    scope.launch(block = payBlockCoroutine(chart, agreed, payStart, busy, checked, uriHandler, text))
}

@Composable
fun ConsentBox(checked: Boolean, onChange: (Boolean) -> Unit) {
    val toggleModifier = Modifier.fillMaxWidth().padding(top = 4.dp)
    // Keyed on checked so the row click flips the current value. Without the key, a stale lambda
    // would keep sending the same value.
    val onToggle = remember(checked, onChange) { { onChange(!checked) } }
    Row(
        modifier = toggleModifier.clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping the box reports its own new value through onChange; tapping elsewhere in the row
        // goes through onToggle.
        Checkbox(checked = checked, onCheckedChange = onChange, colors = checkboxColors())
        val label = buildAnnotatedString {
            append("Даю согласие на автоматические списания согласно ")
            // OfferLink opens the same address; change both together.
            val linkScope = pushLink(LinkAnnotation.Url(url = "https://app-legal.example/legal/oferta.html", styles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))))
            // finally keeps push and pop balanced, so later text never ends up inside the link.
            try { append("условиям оферты") } finally { pop(linkScope) }
        }
        Text(text = label, color = Palette.text, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun OfferLink() {
    val uriHandler = LocalUriHandler.current
    val linkModifier = Modifier.fillMaxWidth().padding(top = 10.dp)
    val onOpenClick = remember(uriHandler) {
        {
            // Swallows the failure when no app can open the link, instead of crashing the screen.
            runCatching { uriHandler.openUri("https://app-legal.example/legal/oferta.html") }
            // Makes the lambda return Unit rather than the Result.
            Unit
        }
    }
    // Padding applied after clickable lies inside the tap area, enlarging the touch target.
    Text(
        "Оплачивая, вы принимаете условия оферты", color = Palette.textMuted, fontSize = 12.sp,
        textDecoration = TextDecoration.Underline,
        modifier = linkModifier.clickable(onClick = onOpenClick).padding(vertical = 4.dp),
    )
}

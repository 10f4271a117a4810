package hd.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.theme.Palette

// ---------------------------------------------------------------------------
// Общая страничка шага: kicker + большой заголовок + контент
// ---------------------------------------------------------------------------

@Composable
fun StepPage(
    kicker: String?,
    title: String,
    onBack: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // The whole page scrolls, so content gets unbounded height; a vertically scrolling lazy list
    // inside it would fail to measure.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // A null onBack hides the link, making this the first step.
        if (onBack != null) BackLink(onBack)
        // Top padding drops to zero when the back link is shown, because that link already adds
        // 10dp of vertical padding above the kicker.
        Column(Modifier.padding(start = 16.dp, top = if (onBack != null) 0.dp else 16.dp, end = 16.dp, bottom = 32.dp)) {
            if (kicker != null) Text(kicker, color = Palette.textMuted, fontSize = 12.sp)
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 14.dp))
            content()
        }
    }
}

@Composable
private fun BackLink(onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area is tappable too.
    Text(
        "‹ Назад",
        color = Palette.textMuted,
        fontSize = 13.sp,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

@Composable
private fun Link(label: String, onClick: () -> Unit) {
    Text(
        label,
        fontSize = 14.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

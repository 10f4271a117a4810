package hd.app.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hd.app.theme.Palette
import hd.app.theme.Platform
import hd.app.theme.ThemeMode

// The share card: title, subtitle and content, with the watermark
// aligned to the end below them. Its measured height is reported
// through onHeight.

private val WATERMARK_HEIGHT = 40.dp
private const val WATERMARK_ALPHA = 0.60f

@Composable
fun ShareCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
    onHeight: (Int) -> Unit = {},
) {
    // Padding comes before onGloballyPositioned, so the reported height is in pixels and leaves
    // out the 16dp padding. Background comes first, so it also fills the padding. The callback can
    // run on every layout pass.
    Column(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(Palette.background)
            .padding(16.dp)
            .onGloballyPositioned { onHeight(it.size.height) },
        horizontalAlignment = Alignment.End,
    ) {
        // Overrides the outer End alignment so the title, subtitle and content start at the
        // leading edge.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            Text(title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Palette.textMuted, fontSize = 13.sp)
            content()
        }

        // The outer column aligns this to the end, 4dp below the content.
        Watermark(Modifier.padding(top = 4.dp))
    }
}

@Composable
fun Watermark(modifier: Modifier) {
    val density = LocalDensity.current
    // Dark mode uses the light variant of the wordmark.
    val wordmark = if (ThemeMode.dark) "brand/wordmark-light" else "brand/wordmark"
    // Nothing is drawn when the platform has no painter for the wordmark.
    val data = Platform.current.icon(wordmark, density) ?: return
    Image(
        painter = data,
        contentDescription = null,
        modifier = modifier
            .height(WATERMARK_HEIGHT)
            .alpha(WATERMARK_ALPHA),
    )
}

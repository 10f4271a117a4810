package hd.app.chart

import androidx.compose.ui.graphics.Color

/**
 * Only text and note may be null. Long defaults to false and current defaults to true.
 */
internal class NowItem(
    val id: String,
    val color: Color,
    val title: String,
    val text: String?,
    val long: Boolean = false,
    val current: Boolean = true,
    val note: String? = null,
)

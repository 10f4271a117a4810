package hd.app.chart

import androidx.compose.ui.Modifier

/**
 * Шапка секции в оглавлении: раздел ли это, открыта ли, действие
 * переключения, модификатор-якорь и номер фигуры.
 */
class TocHead(
    val id: String,
    val group: Boolean, val open: Boolean,
    val toggle: () -> Unit, val anchor: Modifier, val shape: Int?,
)

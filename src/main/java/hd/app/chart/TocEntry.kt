package hd.app.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

/** Запись оглавления: раздел (group=null) или пункт его ленты. */
class TocEntry(
    val id: String, val title: String, val group: String?, val seq: Int,
) {
    /** Последние известные координаты строки записи. */
    var coords: LayoutCoordinates? = null

    /** y записи в координатах содержимого; null, пока не размещена. */
    var y: Float? by mutableStateOf(null)
}

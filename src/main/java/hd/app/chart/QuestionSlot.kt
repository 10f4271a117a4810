package hd.app.chart

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Отслеживает положение размещённых элементов относительно корня.
 * Отдаёт id того элемента, который находится выше всех.
 */
  class QuestionSlot {
    internal var root: LayoutCoordinates? = null
    private val coords = HashMap<Any, LayoutCoordinates>()
    /**
     * Holds only attached, measured items. A smaller y means higher on screen.
     */
    private val tops: SnapshotStateMap<Any, Float> = mutableStateMapOf<Any, Float>()
    /** Ключ с наименьшей верхней координатой. Если измеренных элементов нет, значение null. */
    private val top: State<Any?> = derivedStateOf { tops.minByOrNull { it.value }?.key }
    val first: Any? get() = top.value

    /**
     * The root may come after items are placed, so every item placed so far is measured again.
     */
    fun setRoot(c: LayoutCoordinates) { root = c
        for (id in coords.keys.toList()) measure(id)
    }

    fun place(id: Any, c: LayoutCoordinates) {
        coords[id] = c
        measure(id)
    }

    /**
     * Removing from tops lets first move to the next highest item.
     */
    fun remove(id: Any) {
        coords.remove(id)
        tops.remove(id)
    }

    private fun measure(id: Any) {
        val r = root ?: return
        val c = coords[id] ?: return
        if (r.isAttached && c.isAttached) {
            val y = r.localPositionOf(c, Offset.Zero).y
            // tops читается в композиции, поэтому значение записывается только тогда, когда оно изменилось.
            if (tops[id] != y) tops[id] = y
        }
    }
}

package hd.app.chart

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Оглавление: верхние записи (разделы) и записи внутри раздела
 * (пункты ленты). Открытый раздел разворачивается в ленту своих
 * пунктов. Порядок записей — по их позиции в содержимом.
 */
class Toc(
    private val scroll: ScrollState,
    private val scope: CoroutineScope,
    group: MutableState<String?>,
    leaf: MutableState<String?>,
) {
    /** Зарегистрированные записи по id. */
    val entries = mutableStateMapOf<String, TocEntry>()

    /** Показывать оглавление, даже если ни один раздел не открыт. */
    var always by mutableStateOf(false)

    /** Открытый раздел. */
    var group: String? by group

    /** Открытый пункт внутри раздела. */
    var leaf: String? by leaf

    private var seq = 0 // позиция регистрации = порядок при равной y
    val shown get() = (group != null || always) && entries.isNotEmpty()

    fun entry(id: String, title: String, group: String?) =
        TocEntry(id, title, group, seq++)

    fun isOpen(e: TocEntry) =
        (if (e.group == null) group else leaf) == e.id

    /** Тап по записи: открытую закрыть, закрытую открыть и прокрутить к ней. */
    fun toggle(e: TocEntry) {
        if (isOpen(e)) {
            // Closing a section also clears its open item.
            if (e.group == null) { group = null; leaf = null }
            else leaf = null
        } else open(e)
    }

    /** Открывает запись (и её раздел) и прокручивает к ней. */
    fun open(e: TocEntry) {
        if (e.group == null) { group = e.id; leaf = null }
        else { group = e.group; leaf = e.id }
        reveal(e)
    }

    /**
     * Лента: разделы по порядку, а под открытым разделом — его пункты.
     */
    fun rail(): List<TocEntry> {
        val all = entries.values.toList()
        return all.filter { it.group == null }.sortedWith(ORDER)
            .flatMap { head ->
                listOf(head) + if (head.id == group)
                    all.filter { it.group == head.id }
                        .sortedWith(ORDER) else emptyList()
            }
    }

    /** Номер фигуры записи: по позиции раздела и пункта в нём. */
    fun shape(e: TocEntry): Int {
        val all = entries.values.toList()
        val head = all.filter { it.group == null }
            .sortedWith(ORDER)
        if (e.group == null)
            // indexOf gives -1 for an unregistered entry, which is coerced to 0.
            return head.indexOf(e).coerceAtLeast(0) % SHAPES
        // Items count from their head's index plus one, so the first item under the third head
        // gets 3 and the second gets 4, then mod SHAPES.
        var n = head.indexOfFirst { it.id == e.group }
            .coerceAtLeast(0) + 1
        n += all.filter { it.group == e.group }.sortedWith(ORDER)
            .indexOf(e).coerceAtLeast(0)
        return n % SHAPES
    }

    /**
     * Текущая запись по позиции прокрутки: последняя из [list], чья y
     * уже пройдена с запасом [slack]. В самом низу страницы предпочитается
     * открытая запись, лежащая ниже текущей позиции.
     */
    fun current(list: List<TocEntry>, slack: Float): TocEntry? {
        val y = scroll.value
        val last = list.lastOrNull { it.y?.let { t -> t <= y + slack } == true }
        // At the bottom, rows below y can never be scrolled past, so an open one there wins.
        val bottom = y >= scroll.maxValue - slack
        val deep = if (bottom) list.lastOrNull(::isOpen)
            ?.takeIf { it.y != null && it.y!! > y } else null
        return deep ?: last
    }

    /** Запоминает координаты записи и её y относительно содержимого. */
    fun place(e: TocEntry, c: LayoutCoordinates) { e.coords = c; e.y = yOf(c) }

    /**
     * Задаёт систему координат содержимого (только первый раз) и
     * пересчитывает y уже размещённых записей.
     */
    fun placeContent(c: LayoutCoordinates) {
        // Only the first content coordinates are kept, so every y stays in one frame of reference.
        if (content != null) return
        content = c
        // Entries placed before content existed got a null y, so they are recomputed now.
        entries.values.forEach { e -> e.coords?.let { place(e, it) } }
    }

    /** y точки [c] в координатах содержимого; null, если что-то не прикреплено. */
    private fun yOf(c: LayoutCoordinates): Float? {
        val c0 = content ?: return null
        if (!c.isAttached || !c0.isAttached) return null
        return c0.localPositionOf(c, Offset.Zero).y
    }

    private var follow: Job? = null
    private var content: LayoutCoordinates? = null

    /**
     * Плавно докручивает к записи, каждый кадр перечитывая её позицию,
     * пока она не устоится или не выйдет время.
     */
    private fun reveal(e: TocEntry) {
        // The previous follow is cancelled so two scrolls never run against each other.
        follow?.cancel()
        follow = scope.launch {
            scroll.scroll {
                val start = withFrameMillis { it }
                var quiet = 0
                var elapsed = withFrameMillis { it } - start
                // Each frame re-reads the row's y, since layout above it may still move; it gives
                // up after FOLLOW_MS.
                while (elapsed <= FOLLOW_MS) {
                    e.coords?.let { coords ->
                        yOf(coords)?.let { y ->
                            val by = (y.coerceIn(0f, scroll.maxValue.toFloat())
                                - scroll.value)
                            val settled = elapsed > SETTLE_MS
                            // It finishes only after four frames in a row within 1px and past
                            // SETTLE_MS, so late layout shifts are still followed.
                            if (kotlin.math.abs(by) < 1f) {
                                // несколько кадров подряд на месте — готово
                                if (++quiet >= 4 && settled) return@scroll
                            } else {
                                quiet = 0
                                // It steps a quarter of the gap per frame, e.g. 100px of a 400px
                                // gap, then 75px of 300px; under 6px it jumps the rest.
                                scrollBy(if (kotlin.math.abs(by) < 6f) by
                                    else by * 0.25f)
                            }
                        }
                    }
                    elapsed = withFrameMillis { it } - start
                }
            }
        }
    }

    private companion object {
        const val SETTLE_MS = 300L
        const val FOLLOW_MS = 1500L
        /**
         * Entries without y sort last, and equal y (including both null) falls back to
         * registration order.
         */
        val ORDER = compareBy<TocEntry>({ it.y ?: Float.MAX_VALUE }, { it.seq })
    }
}

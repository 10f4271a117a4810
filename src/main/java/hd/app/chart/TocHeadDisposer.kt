/*
 * Removes an entry from the table of contents on dispose, but only if its id still maps to that
 * same instance.
 */
package hd.app.chart

import androidx.compose.runtime.DisposableEffectResult

class TocHeadDisposer(
    private val toc: Toc,
    private val id: String,
    private val entry: TocEntry,
) : DisposableEffectResult {
    override fun dispose() {
        if (toc.entries[id] === entry) toc.entries.remove(id)
    }
}

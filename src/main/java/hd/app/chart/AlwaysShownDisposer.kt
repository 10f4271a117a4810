/*
 * Clears the table of contents' always flag when the effect is disposed.
 */
package hd.app.chart

import androidx.compose.runtime.DisposableEffectResult

class AlwaysShownDisposer(private val toc: Toc) : DisposableEffectResult {
    override fun dispose() {
        toc.always = false
    }
}

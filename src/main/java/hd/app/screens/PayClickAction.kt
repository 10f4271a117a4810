package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import hd.app.data.PayStart
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values captured for the subscribe screen callback and passes them, in this same order,
 * to onPayClick on every invoke.
 */
internal class PayClickAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val chart: SavedChart,
    private val agreed: MutableState<Boolean>,
    private val payStart: MutableState<PayStart?>,
    private val checked: MutableState<Boolean>,
    private val uriHandler: UriHandler,
) : () -> Unit {
    override fun invoke(): Unit =
        onPayClick(scope, busy, text, chart, agreed, payStart, checked, uriHandler)
}

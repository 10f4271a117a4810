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
internal class SubscribeScreenLambda7(
    private val scope: CoroutineScope,
    private val state1: MutableState<Boolean>,
    private val state2: MutableState<String>,
    private val chart: SavedChart,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<PayStart?>,
    private val state5: MutableState<Boolean>,
    private val uriHandler: UriHandler,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit =
        onPayClick(scope, state1, state2, chart, state3, state4, state5, uriHandler)
}

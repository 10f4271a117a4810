package hd.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import hd.app.data.SavedChart
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values captured for the subscribe screen callback and passes them, in this same order,
 * to subscribeScreenLambda on every invoke.
 */
internal class SubscribeScreenLambda7(
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val chart: SavedChart,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val uriHandler: UriHandler,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke(): kotlin.Unit =
        subscribeScreenLambda(scope, state1, state2, chart, state3, state4, state5, uriHandler)
}

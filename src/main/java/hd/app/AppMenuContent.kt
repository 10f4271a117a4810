package hd.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import hd.app.screens.AboutPage
import hd.app.screens.HomeTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The side drawer's content: picking a tab switches to it, clears the goal,
 * resets the about page and closes the drawer.
 */
@Composable
fun AppMenuContent(
    scope: CoroutineScope,
    drawer: DrawerState,
    tabState: MutableState<Tab>, goalState: MutableState<HomeTarget?>,
    aboutPageState: MutableState<AboutPage>,
) {
    // Keyed on scope and drawer only, so Menu gets the same lambda instance across recompositions.
    Menu(tabState.value, remember(scope, drawer) {
        { t: Tab ->
            tabState.value = t; goalState.value = null; aboutPageState.value = AboutPage.ABOUT
            // Closing the drawer suspends, so it runs in a launched coroutine after the three
            // state writes.
            scope.launch { drawer.close() }
        }
    })
}

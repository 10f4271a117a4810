package hd.app

import androidx.compose.material3.DrawerState

/** Opens the app's menu drawer. */
internal class DrawerOpener(private val drawer: DrawerState) {
    /**
     * Suspends until the drawer finishes opening, so call it from a coroutine.
     */
    suspend fun open() = drawer.open()
}

package hd.app.screens

import hd.app.data.SlowPlanets

// Prepares the slow planets before the screen shows them.
internal suspend fun prepareSlowPlanets() {
    // As a suspend function, this must be called from a coroutine, which waits until prepare
    // returns.
    SlowPlanets.prepare()
}

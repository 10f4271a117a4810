package ru.talnolor.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import hd.app.data.Server
import hd.app.data.Telemetry
import hd.app.server.StandInServer
import hd.app.server.setting
import hd.app.theme.Platform
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.talnolor.keystore.AndroidKeyStore

/**
 * The host's part for the tests that start MainActivity: its keystore, the server stand-in that the app's server
 * setting points at, and the app's platform, with the telemetry notice answered; [prepare] runs last, before the
 * activity starts.
 */
internal open class AppHost(
    private val settings: (String) -> String? = ::setting,
    private val prepare: AppHost.() -> Unit = {},
) : ExternalResource() {
    lateinit var server: StandInServer
    override fun before() {
        AndroidKeyStore.install()
        server = StandInServer(settings).start()
        Server.url = server.url
        Platform.install(AndroidPlatform(RuntimeEnvironment.getApplication()))
        Telemetry.answerNotice(false)
        prepare()
    }
    override fun after() = server.stop()
}

// The shell's loops never let the clock rest: it is moved by hand.
internal fun AndroidComposeTestRule<*, out ComponentActivity>.settle() {
    waitForIdle()
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
}

// The drawer's item is laid out over the screen, so it is the last node with its text.
internal fun AndroidComposeTestRule<*, out ComponentActivity>.menu(item: String) {
    onNodeWithContentDescription("Меню").performClick()
    settle()
    onAllNodesWithText(item).onLast().performClick()
    settle()
}

// Waits (moving the clock) until a node with the text shows.
internal fun AndroidComposeTestRule<*, out ComponentActivity>.shows(text: String, substring: Boolean = false) =
    waitUntil(10_000) { settle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

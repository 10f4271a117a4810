package ru.talnolor.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hd.app.data.Server
import hd.app.data.Telemetry
import hd.app.server.StandInServer
import hd.app.theme.Platform
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.talnolor.keystore.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The host's part: its keystore, a server and the app's platform, before the activity starts.
    private val host = object : ExternalResource() {
        lateinit var server: StandInServer
        override fun before() {
            AndroidKeyStore.install()
            server = StandInServer().start()
            Server.url = server.url
            Platform.install(AndroidPlatform(RuntimeEnvironment.getApplication()))
            Telemetry.answerNotice(false)
        }
        override fun after() = server.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    // The shell's hourly and per-minute loops never let the clock rest: it is moved by hand.
    private fun settle() {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    private fun start() {
        compose.mainClock.autoAdvance = false
        settle()
        compose.onNodeWithText("Добавить карту").assertExists()
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    @Test
    fun startsOnHomeAndBackClosesThePageThenLeaves() {
        start()
        compose.onNodeWithText("Добавить карту").performClick()
        settle()
        compose.onNodeWithText("Новая карта").assertExists()
        back()
        compose.onNodeWithText("Новая карта").assertDoesNotExist()
        back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun transitNotificationOpensTheWeatherAndBackReturnsHome() {
        start()
        compose.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent",
                ClassParameter(Intent::class.java, Intent().putExtra("open_transits", true)))
        }
        settle()
        compose.onNodeWithText("Фиксации планет").assertExists()
        back()
        compose.onNodeWithText("Добавить карту").assertExists()
    }
}

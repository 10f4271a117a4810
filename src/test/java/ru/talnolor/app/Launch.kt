package ru.talnolor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import hd.app.data.Server
import hd.app.server.StandInServer
import hd.app.theme.Platform
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.talnolor.keystore.AndroidKeyStore

/**
 * Starts the app in its host here (`mvn -B test -pl app -Dtest=LaunchApp`): Robolectric builds and resumes
 * MainActivity, with the keystore stand-in and the server stand-in, which the app's server setting (HD_SERVER)
 * points at, and saves the first screen to target/screenshots/first-screen.png (under app/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val host = object : ExternalResource() {
        lateinit var server: StandInServer
        override fun before() {
            AndroidKeyStore.install()
            server = StandInServer().start()
            Server.url = server.url
            Platform.install(AndroidPlatform(RuntimeEnvironment.getApplication()))
        }
        override fun after() = server.stop()
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(app)

    @Test
    fun startsTheAppAndSavesItsFirstScreen() {
        // The shell's endless loops never let the clock rest: it is moved by hand.
        app.mainClock.autoAdvance = false
        app.mainClock.advanceTimeBy(2_000)
        app.waitForIdle()
        val file = File("target/screenshots/first-screen.png").absoluteFile.apply { parentFile.mkdirs() }
        app.runOnUiThread {
            val root = app.activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen: $file")
    }
}

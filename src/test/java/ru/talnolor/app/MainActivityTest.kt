/*
 * Drives MainActivity with a Compose test rule under Robolectric, hosted by AppHost's server and
 * platform. It covers the start screen and back navigation, and notification extras that open the
 * seasons, portals and pair-transit pages. It also covers the dream type, OAuth sign-in and
 * linking through the server's approve page, and sharing a chart as a PNG through the chooser. The
 * rule chain orders setup: TestName first, so the host's prepare can read the method name, then
 * the host, so server, platform and saved charts exist before the activity starts.
 */
package ru.talnolor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hd.app.ChartMap
import hd.app.data.Account
import hd.app.data.ChartView
import hd.app.data.City
import hd.app.data.Engine
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.server.setting
import hd.app.theme.Platform
import java.io.File
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Only "providers" is overridden, so both sign-in buttons are offered; other settings fall
     * through to setting. prepare seeds storage by method-name prefix. For signedIn tests it
     * completes an OAuth round directly, passing the text after "ticket=" from oauthStart to
     * oauthFinish.
     */
    private val host = object : AppHost({ if (it == "providers") "vk,yandex" else setting(it) }, {
        // The subscriber's charts are there from the start (the app reads the saved charts once).
        if (test.methodName.startsWith("subscriber")) Storage.save(listOf(me, partner))
        if (test.methodName.startsWith("dream")) Storage.save(listOf(sleeper))
        if (test.methodName.startsWith("signedIn")) Account.oauthFinish(Account.oauthStart("vk", consent = true).substringAfter("ticket="))
    }) {
        // subscribe(null) runs before the host's own teardown stops the server.
        override fun after() { subscribe(null); super.after() }
    }
    private val me = SavedChart("me", "Я", LocalDate.of(1985, 3, 10), LocalTime.of(7, 15), City("Москва", "Россия", "Europe/Moscow"))
    private val partner = me.copy(id = "p", name = "Партнёр", date = LocalDate.of(1988, 11, 2))
    // A generator whose dream chart is a generator too.
    private val sleeper = me.copy(id = "g", name = "Гена", date = LocalDate.of(1985, 6, 29))
    private val test = TestName()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * TestName is outermost because the host's prepare reads test.methodName.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(test).around(host).around(compose)

    private fun start(first: String = "Добавить карту") {
        // From here the clock moves only through settle. first is the text proving the start
        // screen is up; seeded tests pass "Кто я".
        compose.mainClock.autoAdvance = false
        compose.settle()
        compose.onNodeWithText(first).assertExists()
    }

    private fun deliver(intent: Intent) {
        compose.runOnUiThread {
            // onNewIntent is protected on Activity, so it is called by reflection on the UI
            // thread, as the system would deliver a new intent.
            ReflectionHelpers.callInstanceMethod<Unit>(compose.activity, "onNewIntent", ClassParameter(Intent::class.java, intent))
        }
        compose.settle()
    }

    private fun back() {
        // Going through the dispatcher runs the app's registered back callbacks as a system back
        // would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.settle()
    }

    @Test
    fun startsOnHomeAndBackClosesThePageThenLeaves() {
        start()
        compose.onNodeWithText("Добавить карту").performClick()
        compose.settle()
        compose.onNodeWithText("Новая карта").assertExists()
        back()
        compose.onNodeWithText("Новая карта").assertDoesNotExist()
        // With no page left open, the second back finishes the activity.
        back()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun transitNotificationOpensTheWeatherAndBackReturnsHome() {
        start()
        deliver(Intent().putExtra("open_transits", true))
        compose.onNodeWithText("Фиксации планет").assertExists()
        back()
        compose.onNodeWithText("Добавить карту").assertExists()
    }

    @Test
    fun subscribersNotificationsOpenTheSeasonsTheDreamPortalsAndThePairTransits() {
        start("Кто я")
        // The app's own refresh (no session) clears purchases first: the subscription comes after it.
        compose.waitUntil(10_000) { File(Platform.current.dataDir, "purchases.json").isFile }
        compose.runOnUiThread { subscribe(me, partner) }
        deliver(Intent().putExtra("open_season", 1))
        compose.onNodeWithText("По карте «Я»").assertExists()
        deliver(Intent().putExtra("open_portals", true))
        compose.onNodeWithText("Карта сна · Я").assertExists()
        // Exactly two nodes must carry "Транзиты сна".
        compose.onAllNodesWithText("Транзиты сна").assertCountEquals(2)
        back()
        deliver(Intent().putExtra("open_pair_transits", true))
        compose.onNodeWithText("Я + Партнёр").assertExists()
        // The pair's week is worked out in the background; then its "now" block shows.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("Сейчас").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dreamTypeOfAGeneratorWhoStaysOneAtNightSaysTheTypeStays() {
        start("Кто я")
        compose.waitUntil(10_000) { File(Platform.current.dataDir, "purchases.json").isFile }
        compose.runOnUiThread { subscribe(sleeper) }
        deliver(Intent().putExtra("open_portals", true))
        compose.onNodeWithText("Тип").performClick()
        compose.settle()
        compose.onNodeWithText("Днём — генератор, ночью — генератор").assertExists()
        compose.onNodeWithText("Ваш тип ночью сохраняется — так только у 13 % людей").assertExists()
    }

    // The provider's page that the app opened in the browser, approved: its link back into the app.
    private fun approved(): Intent {
        // nextStartedActivity takes the intent off the queue, unlike the peek in the waiting
        // loops, so each browser launch is consumed once.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith(host.server.url + "/v1/auth/oauth/approve?ticket="))
        // The approve page is fetched from the server, and its first href is the return link. It
        // is marked BROWSABLE as if opened from the browser.
        val page = URL(view.dataString).readText()
        return Intent(Intent.ACTION_VIEW, Uri.parse(Regex("href=\"([^\"]+)").find(page)!!.groupValues[1])).addCategory(Intent.CATEGORY_BROWSABLE)
    }

    // The drawer's lower items need a taller screen.
    @Test @Config(qualifiers = "h1000dp")
    fun signsInWithVkIdOnTheAccountTabAndTheReturnLinkFinishesIt() {
        start()
        compose.menu("Войти")
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        // The providers come from the server in the background.
        compose.shows("Войти с VK ID")
        compose.onNodeWithText("Войти с VK ID").performClick()
        compose.waitUntil(10_000) { compose.settle(); shadowOf(compose.activity).peekNextStartedActivity() != null }
        val link = approved()
        // Resolving through the package manager checks that the manifest routes the return link to
        // MainActivity.
        assertEquals(MainActivity::class.java.name, compose.activity.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        deliver(link)
        compose.shows("Вы вошли через VK ID")
    }

    @Test @Config(qualifiers = "h1000dp")
    fun signedInLinksYandexIdAndTheAccountTabShowsItLinked() {
        start()
        compose.menu("Учётная запись")
        compose.shows("Привязать")
        compose.onNodeWithText("Привязать").performClick()
        compose.waitUntil(10_000) { compose.settle(); shadowOf(compose.activity).peekNextStartedActivity() != null }
        deliver(approved())
        // Linking is done once no "не привязан" label remains.
        compose.waitUntil(10_000) { compose.settle(); compose.onAllNodesWithText("не привязан").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Привязать").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharingAChartSavesAPngAndOffersItsContentUriToTheChooser() {
        start()
        val activity = compose.activity
        compose.runOnUiThread { PhoneSharing(activity).chart(ChartView(Engine.chart(me.moment.instant)), "A/B:C", "Карта", ChartMap.BODY) }
        // This polls up to 100 times, idling the main looper 50 ms each time, about 5 s at most,
        // until the chooser has been started.
        repeat(100) { if (shadowOf(activity).peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The share cache directory must hold exactly one file.
        val file = File(activity.cacheDir, "share").listFiles()!!.single()
        assertEquals("content://ru.talnolor.app.files/share/${file.name}", uri.toString())
        // The "/" and ":" of the title "A/B:C" become "_", followed by a date-and-time stamp.
        assertTrue(file.name, file.name.matches(Regex("""A_B_C_\d{4}-\d\d-\d\d_\d\d-\d\d-\d\d\.png""")))
        // ISO_8859_1 maps each byte to one char, so the PNG signature's leading 0x89 byte survives
        // the comparison.
        assertEquals("\u0089PNG", String(file.readBytes().copyOf(4), Charsets.ISO_8859_1))
    }
}

/*
 * Single screen composables are tested one by one in a bare ComponentActivity, each driven through
 * its own controls and callbacks. Before each test, the host rule installs a platform whose data
 * lives in a fresh temporary folder. It also registers ComponentActivity with Robolectric, so
 * createComposeRule can launch it. After each test it clears the subscription and shown purchase,
 * because subscribersTab sets both. The rules chain the temporary folder, then the host, then
 * compose, so the folder exists when the host needs it and the platform is installed before any
 * content is set.
 */
package hd.app.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.test.core.app.ApplicationProvider
import hd.app.chart.FRACTAL_TAB
import hd.app.chart.INTEGRITY_TAB
import hd.app.chart.MIND_TAB
import hd.app.data.City
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.data.Shown
import hd.app.data.Storage
import hd.app.server.StandInServer
import hd.app.theme.Platform
import hd.app.theme.PlatformBits
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.talnolor.app.subscribe

/** The screens the shell opens, each driven through its own controls (on a tall screen, so no row sits under the bottom buttons). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ScreensTest {
    /**
     * This must be the outermost rule, because host.before calls newFolder on it.
     */
    private val tmp = TemporaryFolder()
    private val host = object : ExternalResource() {
        override fun before() {
            val dir = tmp.newFolder()
            // Everything the app stores during the test goes under this fresh folder, so tests
            // never see each other's files.
            Platform.install(object : PlatformBits {
                override val dataDir = dir
                override val version = "1.0"
                override fun icon(resource: String, density: Density): Painter = ColorPainter(Color.Gray)
                // The font bytes are written to a file in the data folder, named after the last
                // path segment, and loaded from there. Two fonts with the same file name overwrite
                // each other.
                override fun font(path: String, bytes: ByteArray, weight: FontWeight): Font =
                    Font(File(dir, path.substringAfterLast('/')).apply { writeBytes(bytes) }, weight)
            })
            val app = ApplicationProvider.getApplicationContext<Application>()
            // createComposeRule starts a ComponentActivity, which Robolectric's package manager
            // must know about or the launch fails.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        // Clearing these keeps a subscriber state set by one test from unlocking tabs in the next.
        override fun after() { subscribe(null); Purchases.show(null) }
    }
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(host).around(compose)

    private fun chart(id: String, name: String) =
        SavedChart(id, name, LocalDate.of(1990, 1, 5), LocalTime.of(9, 5), City("Москва", "Россия", "Europe/Moscow"))

    @Test fun editRefusesAChartWithoutNameOrCityThenSavesIt() {
        var saved: SavedChart? = null
        // A null chart opens an empty form. Only the save callback is captured, so saved stays
        // null until a save passes.
        compose.setContent { ChartEditScreen(null, emptyList(), {}, { saved = it }) }
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Введите имя").assertExists()
        compose.onNodeWithText("Имя").performTextInput("Анна")
        compose.onNodeWithText("Сохранить").performClick()
        // With the name filled but no city picked, a second refusal appears and nothing reaches
        // the callback.
        compose.onNodeWithText("Выберите город из списка").assertExists()
        assertNull(saved)
        compose.onNodeWithText("Город рождения").performTextInput("Моск")
        compose.onNodeWithText("Москва, Россия").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals("Анна", saved!!.name)
        assertEquals("Europe/Moscow", saved!!.city.zone)
    }

    @Test fun editSaysWhichMomentAMissingLocalTimeBecomes() {
        // The test expects 1981-04-01 00:30 in the Moscow zone to be a local time that did not
        // exist, so the form explains what moment it becomes.
        val gap = chart("g", "Анна").copy(date = LocalDate.of(1981, 4, 1), time = LocalTime.of(0, 30))
        compose.setContent { ChartEditScreen(gap, emptyList(), {}, {}) }
        compose.onNodeWithText("такого времени не было", substring = true).assertExists()
    }

    @Test fun listDeletesTheChartsPickedByLongPress() {
        var deleted: Set<String>? = null
        compose.setContent {
            // Only the last callback, which receives the set of chart ids to delete, is recorded.
            ChartsListScreen(listOf(chart("a", "Анна"), chart("b", "Борис")), emptyList(), {}, {}, {}, {}, {}, { _, _ -> }, { deleted = it })
        }
        // A long press starts selection with just that chart, and the counter reads one.
        compose.onNodeWithText("Борис").performTouchInput { longClick() }
        compose.onNodeWithText("Выбрано: 1").assertExists()
        // The toolbar icon and the confirm button share the label "Удалить", so the first is
        // reached by content description.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        assertEquals(setOf("b"), deleted)
    }

    @Test fun pairOpensOnTheSecondPickAndAFirstPickCanBeTakenBack() {
        var pair: Pair<String, String>? = null
        val charts = listOf(chart("a", "Анна"), chart("b", "Борис"), chart("c", "Вера"))
        compose.setContent { CompositePickScreen(charts, emptyList(), {}) { a, b -> pair = a.name to b.name } }
        // A second tap on Анна takes her back, so Борис becomes the first pick. The null check
        // after Борис shows the callback waits for a second pick.
        compose.onNodeWithText("Анна").performClick()
        compose.onNodeWithText("Анна").performClick()
        compose.onNodeWithText("Борис").performClick()
        assertNull(pair)
        compose.onNodeWithText("Вера").performClick()
        assertEquals("Борис" to "Вера", pair)
    }

    @Test fun chartOpensOnTheAskedTab() {
        // The screen opens straight on the asked tab, whose content is checked without any tap.
        compose.setContent { ChartScreen(chart("a", "Анна"), initialTab = "Переменные") }
        compose.onNodeWithText("Каналы и ворота").assertExists()
    }

    @Test fun pairScreenShowsItsTabs() {
        compose.setContent { CompositeScreen(chart("a", "Анна"), chart("b", "Борис"), mode = 1) }
        compose.onNodeWithText("Сводка").assertExists()
    }

    @Test fun cyclesOpenOnTheReturnAsked() {
        var shown: String? = null
        // onModeChange reports a mode string, and the wait below ends once it starts with
        // "solar-".
        compose.setContent { CycleScreen(chart("a", "Анна"), returnPlanet = hd.engine.CycleKind.SOLAR_RETURN, onModeChange = { shown = it }) }
        compose.waitUntil(20_000) { shown?.startsWith("solar-") == true }
        // The screen stays empty until the cycles are worked out in the background.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Анализ Солара").fetchSemanticsNodes().isNotEmpty() }
    }

    // Perspective colour 6; the Personality Sun and Earth stand in its open seeing centres.
    private val seer = chart("s", "Сеня").copy(date = LocalDate.of(1985, 3, 10), time = LocalTime.of(7, 15))

    /** A subscriber's chart screen open on one of its tabs. */
    private fun subscribersTab(tab: String, mode: ChartMode? = null) {
        // Subscription and shown purchase are set before setContent, so the screen reads the
        // subscriber state when it is first composed.
        subscribe(seer)
        Purchases.show(Shown.Chart(seer))
        compose.setContent { ChartScreen(seer, initialTab = tab, initialMode = mode) }
    }

    @Test fun fractalTabCountsTheOtherSavedChartsBeforeAnyoneIsChosen() {
        // Body and mind repeat between the two.
        Storage.save(listOf(seer, seer.copy(id = "t", name = "Тёма", date = LocalDate.of(1960, 1, 4))))
        // Storage holds seer and Тёма. The expected count of 1 shows the chart on screen is not
        // counted among the others.
        subscribersTab(FRACTAL_TAB)
        // The count appears only after background work, hence the wait rather than an immediate
        // assert.
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Среди ваших карт: тело и ум — 1.", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun personalityTabNamesTheSixthViewByItsOwnName() {
        // ORIENTATION mode is what makes the tab name the sixth view.
        subscribersTab(MIND_TAB, ChartMode.ORIENTATION)
        compose.onNodeWithText("ваш взгляд — личный", substring = true).assertExists()
    }

    @Test fun nodesTabSaysWhatTheSunInAnOpenSeeingCentreDoes() {
        val texts = tmp.newFolder()
        // Each entry starts with a header line giving its access, key and attributes, followed by
        // the body text.
        File(texts, "story.filter.txt").writeText("@free story.filter part=sun view=full\nСолнце в открытом центре.\n")
        val server = StandInServer { if (it == "texts") texts.path else null }.start()
        // The old URL is kept and restored in finally, so later tests are not pointed at a stopped
        // server.
        val url = Server.url
        Server.url = server.url
        try {
            subscribersTab(INTEGRITY_TAB, ChartMode.ORIENTATION)
            // Opening this section requests its text from the server, which arrives
            // asynchronously.
            compose.onNodeWithText("Что ищет ваш взгляд").performClick()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Солнце в открытом центре.").fetchSemanticsNodes().isNotEmpty() }
        } finally { server.stop(); Server.url = url }
    }
}

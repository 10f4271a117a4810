/*
 * Drives the app under Robolectric on a tall screen: two charts are saved before the activity
 * starts, then the menu leads to the chart list and each chart's centres tab is opened in turn.
 * Anna's defined centres must include Ajna but not Sacral, and Boris's the reverse. Boris's open
 * Throat then shows its explanation heading and, once it has loaded, its free text, while its paid
 * text stays absent.
 */
package hd.app.chart

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hd.app.data.City
import hd.app.data.SavedChart
import hd.app.data.Storage
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.talnolor.app.AppHost
import ru.talnolor.app.MainActivity
import ru.talnolor.app.settle

/** The «Центры» tab of two charts: their defined and open centres, and a centre's reading from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CentersTabTest {
    /**
     * This block runs inside the host rule, which the rule chain places outside the compose rule,
     * so storage is filled before the activity reads it.
     */
    private val host = AppHost {
        // A projector with the head empty, and a generator with the throat empty.
        Storage.save(listOf(chart("a", "Анна", LocalDate.of(1985, 3, 10), LocalTime.of(7, 15)), chart("b", "Борис", LocalDate.of(1990, 1, 5), LocalTime.of(9, 5))))
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun chart(id: String, name: String, date: LocalDate, time: LocalTime) = SavedChart(id, name, date, time, City("Москва", "Россия", "Europe/Moscow"))

    /**
     * Every tap is followed by settle, so the next lookup sees the screen after the click.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.settle()
    }

    /**
     * This opens the chart by name, then its «Центры» tab, then the defined-centres list; it is
     * also used when another list is open next.
     */
    private fun centersOf(name: String) {
        tap(name)
        tap("Центры")
        tap("Определённые центры")
    }

    @Test fun listsEachChartsCentresAndOpensOneWithItsServedText() {
        // With auto-advance off, time moves only when the test moves it, which is why the wait
        // loop below advances one frame per poll.
        compose.mainClock.autoAdvance = false
        compose.settle()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.settle()
        // More than one node carries this text, so the last match is tapped.
        compose.onAllNodesWithText("Мои карты").onLast().performClick()
        compose.settle()
        centersOf("Анна")
        compose.onNodeWithText("Аджна").assertExists()
        compose.onNodeWithText("Сакральный").assertDoesNotExist()
        // Going back to the list is needed before the second chart can be opened by name.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.settle()
        centersOf("Борис")
        compose.onNodeWithText("Сакральный").assertExists()
        compose.onNodeWithText("Аджна").assertDoesNotExist()
        tap("Открытые центры")
        tap("Горловой")
        compose.onNodeWithText("Как он работает у вас").assertExists()
        // The served text arrives asynchronously, so the test polls for up to ten seconds,
        // advancing a frame each time, until the free text appears.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("Пустой горловой центр. Пример бесплатного текста.").fetchSemanticsNodes().isNotEmpty() }
        // The paid text of the same centre stays behind the paywall.
        compose.onNodeWithText("Горловой центр в стратегии генератора", substring = true).assertDoesNotExist()
    }
}

/*
 * The text of the About tabs and the date line of the cycle screen are checked through the full
 * MainActivity. Two charts with different time zones are saved before launch. The host rule wraps
 * the compose rule, so storage is filled before the activity reads it. The test reads the solar
 * return line with a regex and recomputes the age from it, so the check holds whatever year the
 * latest return falls in.
 */
package hd.app.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import hd.app.data.City
import hd.app.data.SavedChart
import hd.app.data.Storage
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.talnolor.app.AppHost
import ru.talnolor.app.MainActivity
import ru.talnolor.app.menu
import ru.talnolor.app.settle
import ru.talnolor.app.shows

/** What the About tabs and the cycle screen's date line say. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class LabelsTest {
    /**
     * Глеб's birthday, 12 April, is the value the age check below relies on.
     */
    private val host = AppHost {
        Storage.save(listOf(
            SavedChart("g", "Глеб", LocalDate.of(2001, 4, 12), LocalTime.of(6, 45), City("Екатеринбург", "Россия", "Asia/Yekaterinburg")),
            SavedChart("s", "Соня", LocalDate.of(1978, 11, 3), LocalTime.of(22, 10), City("Санкт-Петербург", "Россия", "Europe/Moscow")),
        ))
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The host rule is outer, so the charts exist before MainActivity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * This helper clicks the first match, because names such as a chart's can appear in more than
     * one node.
     */
    private fun tap(text: String) {
        compose.onAllNodesWithText(text).onFirst().performClick()
        compose.settle()
    }

    @Test fun aboutTabsScrollThroughAllTheirTextAndCycleDatesGiveFullYears() {
        compose.mainClock.autoAdvance = false
        compose.settle()
        compose.menu("О приложении")
        // The version line sits on the first screenful, while "Мы сами по себе" starts out below
        // it.
        compose.onNodeWithText("Версия 1.0 (сборка 1)").assertIsDisplayed()
        compose.onNodeWithText("Мы сами по себе").assertIsNotDisplayed()
        // The swipe goes to the heading's parent node, so the surrounding block scrolls rather
        // than the single text.
        compose.onNodeWithText("Что приходит с сервера").onParent().performTouchInput { swipeUp() }
        compose.settle()
        compose.onNodeWithText("Мы сами по себе").assertIsDisplayed()
        tap("Лицензии")
        // The licence text must sit inside a scrollable ancestor, so long lists can be reached.
        compose.onNodeWithText("AppMetrica").assert(hasAnyAncestor(hasScrollAction()))
        compose.menu("Жизненные циклы")
        tap("Глеб")
        // The latest solar return (on 12 Apr 2026: «25 лет»): full years by the date shown, birthday included.
        // The cycle screen shows once its cycles are worked out off the main thread.
        compose.shows("Солар", substring = true)
        // This matches text such as "12 апр 2026 06:45 · 25 лет" across every node containing "
        // апр ". If nothing matches, !! throws.
        val (day, year, age) = Regex("""(\d+) апр (\d{4}) [\d:]+ · (\d+) (год|года|лет)""")
            .find(compose.onAllNodesWithText(" апр ", substring = true).fetchSemanticsNodes().joinToString { it.config[SemanticsProperties.Text].joinToString() })!!.destructured
        // Worked example: a return on 12 Apr 2026 gives 2026 − 2001 = 25. A day before the 12th
        // would subtract one, giving 24.
        assertEquals(year.toInt() - 2001 - (if (day.toInt() < 12) 1 else 0), age.toInt())
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.settle()
        tap("Соня")
        // shows() waits for Соня's screen to list the Saturn return before the tap.
        compose.shows("Возврат Сатурна", substring = true)
        tap("Возврат Сатурна")
        // Соня's Saturn return line states an age of 29 years.
        compose.onNodeWithText("· 29 лет", substring = true).assertExists()
    }
}

/*
 * Two user journeys are run end to end through MainActivity under Robolectric, with every step
 * made by tapping visible text. The rule chain runs TestName first, then AppHost, then the compose
 * rule. This order lets the host's block read the running test's name and seed storage before the
 * activity starts. Each test turns off automatic clock advance, so frames move only through
 * settle(), which runs after every tap.
 */
package hd.app.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hd.app.data.City
import hd.app.data.SavedChart
import hd.app.data.Storage
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.talnolor.app.AppHost
import ru.talnolor.app.MainActivity
import ru.talnolor.app.menu
import ru.talnolor.app.settle

/** The app's jobs walked through the shell as it shows them: add a chart, find and read it, pair and cycles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AppFlowTest {
    /**
     * This rule must be outermost, because the host's block reads methodName and the name is only
     * set once this rule has started.
     */
    private val name = TestName()
    /**
     * Only tests whose name starts with "pairs" get Борис and Вера saved up front. The add-a-chart
     * test creates its own chart through the screens.
     */
    private val host = AppHost {
        if (name.methodName.startsWith("pairs")) Storage.save(listOf(chart("b", "Борис"), chart("v", "Вера")))
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Outer rules start first, so storage is seeded before the compose rule launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(name).around(host).around(compose)

    /**
     * Every chart built here shares one birth date, time and Moscow city, so only the id and the
     * name tell them apart.
     */
    private fun chart(id: String, name: String) =
        SavedChart(id, name, LocalDate.of(1990, 1, 5), LocalTime.of(9, 5), City("Москва", "Россия", "Europe/Moscow"))

    /**
     * onNodeWithText fails unless exactly one node carries the text, so a label shown twice breaks
     * this helper.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.settle()
    }

    @Test fun addsAChartFindsItInTheListAndReadsOnlyTheFreeTabs() {
        compose.mainClock.autoAdvance = false
        compose.settle()
        tap("Добавить карту")
        // Saving the still-empty form first checks that a missing name is refused with a message.
        tap("Сохранить")
        compose.onNodeWithText("Введите имя").assertExists()
        compose.onNodeWithText("Имя").performTextInput("Анна")
        // The assert below expects 1990-01-03, so the wheel keeps the year and only the day moves
        // from 1 to 3.
        tap("3") // the day wheel, from 1 January
        compose.onNodeWithText("Город рождения").performTextInput("Моск")
        // The city suggestions appear only after a frame, so settle before tapping one.
        compose.settle()
        tap("Москва, Россия")
        tap("Сохранить")
        // single throws when no chart, or more than one, is named Анна, so a double save fails
        // here too.
        val saved = Storage.load().single { it.name == "Анна" }
        assertEquals(LocalDate.of(1990, 1, 3), saved.date)
        assertEquals("Europe/Moscow", saved.city.zone)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.settle()
        compose.menu("Мои карты")
        tap("Анна")
        // A free tab shows its content (the variables of the date entered), a locked one the pitch only.
        compose.onNodeWithText("Переменные DLL PRR").assertDoesNotExist()
        // Before this tap the variables heading was absent, which shows the content belongs to the
        // tab.
        tap("Переменные")
        compose.onNodeWithText("Переменные DLL PRR").assertExists()
        compose.onNodeWithText(PITCH).assertDoesNotExist()
        // The incarnation cross tab is locked: it shows the pitch and none of its own headings.
        tap("Инкарнационный крест")
        compose.onNodeWithText(PITCH).assertExists()
        compose.onNodeWithText("Уроки воплощения").assertDoesNotExist()
    }

    @Test fun pairsTwoChartsAndShowsTheCyclesOfOne() {
        compose.mainClock.autoAdvance = false
        compose.settle()
        compose.menu("Отношения")
        // The pair opens after the second pick, titled in pick order as "Борис + Вера".
        tap("Борис")
        tap("Вера")
        compose.onNodeWithText("Борис + Вера").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.settle()
        compose.menu("Жизненные циклы")
        tap("Вера")
        // Another's chart opens on its solar return, worked out off the main thread.
        repeat(40) { if (compose.onAllNodesWithText("Анализ Солара").fetchSemanticsNodes().isEmpty()) { compose.settle(); Thread.sleep(250) } }
        // The loop above waits at most 40 rounds of settle plus 250 ms, about ten seconds, before
        // this check.
        compose.onNodeWithText("Анализ Солара").assertExists()
    }

    /**
     * This is the pitch a locked tab shows in place of its content.
     */
    private companion object { const val PITCH = "Для расшифровки вашей карты нужна подписка" }
}

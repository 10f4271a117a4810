package hd.app.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.test.core.app.ApplicationProvider
import hd.app.data.City
import hd.app.data.SavedChart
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

/** The screens the shell opens, each driven through its own controls (on a tall screen, so no row sits under the bottom buttons). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ScreensTest {
    private val tmp = TemporaryFolder()
    private val host = object : ExternalResource() {
        override fun before() {
            val dir = tmp.newFolder()
            Platform.install(object : PlatformBits {
                override val dataDir = dir
                override val version = "1.0"
                override fun icon(resource: String, density: Density): Painter = ColorPainter(Color.Gray)
                override fun font(path: String, bytes: ByteArray, weight: FontWeight): Font =
                    Font(File(dir, path.substringAfterLast('/')).apply { writeBytes(bytes) }, weight)
            })
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(host).around(compose)

    private fun chart(id: String, name: String) =
        SavedChart(id, name, LocalDate.of(1990, 1, 5), LocalTime.of(9, 5), City("Москва", "Россия", "Europe/Moscow"))

    @Test fun editRefusesAChartWithoutNameOrCityThenSavesIt() {
        var saved: SavedChart? = null
        compose.setContent { ChartEditScreen(null, emptyList(), {}, { saved = it }) }
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Введите имя").assertExists()
        compose.onNodeWithText("Имя").performTextInput("Анна")
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Выберите город из списка").assertExists()
        assertNull(saved)
        compose.onNodeWithText("Город рождения").performTextInput("Моск")
        compose.onNodeWithText("Москва, Россия").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        assertEquals("Анна", saved!!.name)
        assertEquals("Europe/Moscow", saved!!.city.zone)
    }

    @Test fun editSaysWhichMomentAMissingLocalTimeBecomes() {
        val gap = chart("g", "Анна").copy(date = LocalDate.of(1981, 4, 1), time = LocalTime.of(0, 30))
        compose.setContent { ChartEditScreen(gap, emptyList(), {}, {}) }
        compose.onNodeWithText("такого времени не было", substring = true).assertExists()
    }

    @Test fun listDeletesTheChartsPickedByLongPress() {
        var deleted: Set<String>? = null
        compose.setContent {
            ChartsListScreen(listOf(chart("a", "Анна"), chart("b", "Борис")), emptyList(), {}, {}, {}, {}, {}, { _, _ -> }, { deleted = it })
        }
        compose.onNodeWithText("Борис").performTouchInput { longClick() }
        compose.onNodeWithText("Выбрано: 1").assertExists()
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        assertEquals(setOf("b"), deleted)
    }

    @Test fun pairOpensOnTheSecondPickAndAFirstPickCanBeTakenBack() {
        var pair: Pair<String, String>? = null
        val charts = listOf(chart("a", "Анна"), chart("b", "Борис"), chart("c", "Вера"))
        compose.setContent { CompositePickScreen(charts, emptyList(), {}) { a, b -> pair = a.name to b.name } }
        compose.onNodeWithText("Анна").performClick()
        compose.onNodeWithText("Анна").performClick()
        compose.onNodeWithText("Борис").performClick()
        assertNull(pair)
        compose.onNodeWithText("Вера").performClick()
        assertEquals("Борис" to "Вера", pair)
    }

    @Test fun chartOpensOnTheAskedTab() {
        compose.setContent { ChartScreen(chart("a", "Анна"), initialTab = "Переменные") }
        compose.onNodeWithText("Каналы и ворота").assertExists()
    }

    @Test fun pairScreenShowsItsTabs() {
        compose.setContent { CompositeScreen(chart("a", "Анна"), chart("b", "Борис"), mode = 1) }
        compose.onNodeWithText("Сводка").assertExists()
    }

    @Test fun cyclesOpenOnTheReturnAsked() {
        var shown: String? = null
        compose.setContent { CycleScreen(chart("a", "Анна"), returnPlanet = hd.engine.CycleKind.SOLAR_RETURN, onModeChange = { shown = it }) }
        compose.waitUntil(20_000) { shown?.startsWith("solar-") == true }
        compose.onNodeWithText("Анализ Солара").assertExists()
    }
}

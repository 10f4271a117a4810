package hd.app.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.Density
import androidx.test.core.app.ApplicationProvider
import hd.app.data.Account
import hd.app.data.Binding
import hd.app.data.City
import hd.app.data.Folder
import hd.app.data.SavedChart
import hd.app.data.Server
import hd.app.data.Sync
import hd.app.server.StandInServer
import hd.app.theme.Platform
import hd.app.theme.PlatformBits
import hd.app.theme.TestPlatform
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Screens of the drawer tabs and the binding dialog, driven through their own controls. */
@RunWith(RobolectricTestRunner::class)
class TabScreensTest {
    private val tmp = TemporaryFolder()
    /**
     * This is assigned in the host's before(), so it is ready before any test body runs.
     */
    private lateinit var server: StandInServer
    private val host = object : ExternalResource() {
        override fun before() {
            // Delegation takes everything from TestPlatform except icon, which returns a grey
            // painter here in place of null.
            Platform.install(object : PlatformBits by TestPlatform(tmp.newFolder()) {
                override fun icon(resource: String, density: Density) = ColorPainter(Color.Gray)
            })
            // The resolver returns null for every name, so this server has no folders to serve.
            server = StandInServer { null }.start()
            Server.url = server.url
            // Reloading makes Account and Sync read the new data folder, not state left in memory
            // by the previous test.
            Account.load(); Sync.reload()
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
        override fun after() = server.stop()
    }
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(host).around(compose)

    private val me = SavedChart("a", "Анна", LocalDate.of(1990, 1, 5), LocalTime.of(9, 5), City("Москва", "Россия", "Europe/Moscow"))
    private fun code(email: String) = server.log.last { it.startsWith("code for $email: ") }.substringAfterLast(' ')

    @Test fun signsInWithTheMailedCodeOnlyAfterConsent() {
        compose.setContent { AccountScreen(emptyList(), {}, {}) }
        compose.onNodeWithText("Почта").performTextInput("a@example.org")
        // The code button stays disabled until the consent box is ticked.
        compose.onNodeWithText("Получить код").assertIsNotEnabled()
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        compose.onNodeWithText("Получить код").performClick()
        // The code field appears only after the server has answered the request.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Код").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Код").performTextInput(code("a@example.org"))
        // Verification finishes asynchronously, so wait for the session before checking the
        // greeting.
        compose.waitUntil(10_000) { Account.session != null }
        compose.onNodeWithText("Вы вошли как a@example.org").assertExists()
    }

    @Test fun bindsThePhonesChartsToTheAccountAfterConsent() {
        // This sign-in goes straight through Account, because only the binding dialog is under
        // test.
        Account.start("b@example.org", true); Account.verify("b@example.org", code("b@example.org"))
        val charts = mutableStateListOf(me)
        // Setting ask opens the dialog, and the dialog clears it to null once it is done, which
        // the wait below relies on.
        Binding.ask = Binding.Ask.AFTER_LOGIN
        compose.setContent { BindingDialogs(charts, mutableStateListOf<Folder>()) {} }
        compose.onNodeWithText("Привязать").assertIsNotEnabled()
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        compose.onNodeWithText("Привязать").performClick()
        compose.waitUntil(10_000) { Binding.ask == null }
        // The dialog sets the chart's owner in the shared state list to the signed-in account's
        // number, and it turns sync on.
        assertEquals(Account.number(), charts.single().owner)
        assertTrue(Sync.enabled)
    }

    @Test fun bindingOnLogoutSyncsBeforeItSignsOut() {
        Account.start("c@example.org", true); Account.verify("c@example.org", code("c@example.org"))
        var synced = false
        Binding.ask = Binding.Ask.LOGOUT
        // The trailing suspend lambda is the sync step the dialog runs before signing out.
        compose.setContent { BindingDialogs(mutableStateListOf(me), mutableStateListOf<Folder>()) {
            // A sync takes a while: the account must still be signed in when it ends.
            withContext(Dispatchers.IO) { Thread.sleep(300) }
            // This records whether the session still existed when the slow sync ended. It must be
            // true for the order to hold.
            synced = Account.session != null
        } }
        compose.onNodeWithText("Даю согласие", substring = true).performClick()
        compose.onNodeWithText("Привязать и выйти").performClick()
        compose.waitUntil(10_000) { Binding.ask == null }
        assertTrue(synced)
        // After the sync, the dialog has signed the account out.
        assertEquals(null, Account.session)
    }

    @Test fun aCloseChoiceClosesThePickOnlyOnceTheServerHasIt() {
        var done = false
        compose.setContent { ClosePickScreen(listOf(me), emptyList()) { done = true } }
        // The helper picks Анна, ticks the consent, then confirms with "Да".
        fun confirm() {
            compose.onNodeWithText("Анна").performClick()
            compose.onNodeWithText("Подтверждаю согласие", substring = true).performClick()
            compose.onNodeWithText("Да").performClick()
        }
        confirm()
        // With no account, the choice is refused and the screen asks the user to sign in first.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сначала войдите").fetchSemanticsNodes().isNotEmpty() }
        // Advancing the clock three seconds shows the pick does not close after a refused choice.
        compose.mainClock.advanceTimeBy(3_000)
        assertFalse(done)
        Account.start("d@example.org", true); Account.verify("d@example.org", code("d@example.org"))
        confirm()
        compose.waitUntil(10_000) { done }
        // The server keeps the choice under the account's close entry, with "chart" set to the
        // chart's id, "a".
        assertEquals("a", server.accounts.values.single().close?.get("chart")?.jsonPrimitive?.content)
    }

    @Test fun subscribingWithoutAnAccountAsksToSignIn() {
        var asked = false
        compose.setContent { SubscribeScreen(listOf(me), emptyList(), me, { asked = true }, {}, {}) }
        compose.onNodeWithText("Да, это я").performClick()
        compose.onNodeWithText("Пока никого").performClick()
        // performScrollTo brings the sign-in button on screen first, since this class sets no
        // tall-screen qualifier.
        compose.onNodeWithText("Войти").performScrollTo().performClick()
        assertTrue(asked)
    }

    @Test fun purchasesWithoutAnAccountOfferOnlyTheSignIn() {
        var asked = false
        // Only the sign-in callback is recorded, and it is the only offer tested without an
        // account.
        compose.setContent { PurchasesScreen(listOf(me), {}, {}, { _, _ -> }, {}, { asked = true }, {}, {}) }
        compose.onNodeWithText("Войти").performClick()
        assertTrue(asked)
    }

    @Test fun aFolderIsDeletedOnTheSecondTapOfItsStrip() {
        var deleted: Folder? = null
        val family = Folder("f", "Семья")
        compose.setContent { FoldersScreen(listOf(family), {}, {}, { deleted = it }, {}, {}) }
        // The actions menu shows the strip. The first tap on it only arms the delete, and the
        // second calls onDelete.
        compose.onNodeWithContentDescription("Действия").performClick()
        compose.onNodeWithText("Удалить папку?").performClick()
        compose.onNodeWithText("Удалить папку?").performClick()
        assertEquals(family, deleted)
    }

    @Test fun homeOpensABranchAndItsFreePill() {
        // The branch is held in state so the screen recomposes with the branch it reports.
        val branch = mutableStateOf<String?>(null)
        var target: HomeTarget? = null
        compose.setContent {
            HomeScreen(me, null, false, branch.value, { branch.value = it }, false, {}, {}, {}, {}, {}, onPill = { target = it })
        }
        compose.onNodeWithText("Кто я").performClick()
        // "Кто я" reports the branch "self". Its free pill targets the chart tab by title, with
        // null as the chart.
        assertEquals("self", branch.value)
        compose.onNodeWithText("Каналы и ворота").performClick()
        assertEquals(HomeTarget.Chart(null, "Каналы и ворота"), target)
    }
}

/*
 * Drives the purchases page of MainActivity under Robolectric, for a signed-in user. The host rule
 * is chained outside the compose rule. It saves one chart and signs in with the code that the
 * server wrote to its log. The test then opens the page and refreshes it. It swaps the
 * subscription held by Purchases through subscribe, first onto the saved chart and then onto a
 * chart that is not saved, which the page offers to save.
 */
package ru.talnolor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hd.app.data.Account
import hd.app.data.City
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.screens.Formats
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** «Мои покупки» of a signed-in user: the offer and the footer, a subscription on a chart on the phone and on one that isn't, the receipts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PurchasesTest {
    private val me = SavedChart("me", "Я", LocalDate.of(1985, 3, 10), LocalTime.of(7, 15), City("Москва", "Россия", "Europe/Moscow"))
    private val host = object : AppHost(prepare = {
        Storage.save(listOf(me))
        Account.start("a@example.org", true)
        Account.verify("a@example.org", server.log.last { it.startsWith("code for a@example.org: ") }.substringAfterLast(' '))
    }) {
        // Purchases is one shared object, so the injected subscription is cleared before the
        // host's own teardown and does not leak into the next test.
        override fun after() { subscribe(null); super.after() }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun tap(text: String) {
        // Takes the last of all nodes with the text, because a text shown in several places would
        // make a single-node lookup fail.
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.settle()
    }

    @Test fun showsTheOfferAndFooterThenTheSubscriptionItsRestoreAndReceipt() {
        compose.mainClock.autoAdvance = false
        compose.settle()
        compose.menu("Мои покупки")
        compose.onNodeWithText("299 ₽ в месяц").assertExists()
        // The footer's refresh answers once the page's own refresh is done: the subscription comes after it.
        tap("Не видите покупку? Обновить")
        compose.shows("Покупки обновлены")
        compose.runOnUiThread { subscribe(me) }
        compose.settle()
        compose.onNodeWithText("Месяц").assertExists()
        // The expected text is built from the live purchase in the system zone. It therefore
        // matches the one-day expiry that subscribe sets, whatever the date of the run.
        compose.onNodeWithText("Действует до " + Purchases.live!!.until!!.atZone(ZoneId.systemDefault()).format(Formats.date)).assertExists()
        compose.onNodeWithText("10 мар 1985 7:15, Москва").assertExists()
        tap("Ввести промокод")
        compose.onNodeWithText("Промокод").performTextInput("SPRING")
        tap("Применить")
        compose.shows("Промокод не действует")
        // This chart's id and date differ from those of the only stored chart, so the page treats
        // it as not on the phone and asks for a name to save it under.
        compose.runOnUiThread { subscribe(me.copy(id = "v", date = LocalDate.of(1990, 6, 1))) }
        compose.settle()
        compose.onNodeWithText("Своя карта").assertExists()
        compose.onNodeWithText("Имя для сохранения").performTextInput("Вера")
        tap("Сохранить")
        tap("Чеки")
        compose.onNodeWithText("Подписка · Вера").assertExists()
        compose.menu("Мои карты")
        compose.onNodeWithText("Вера").assertExists()
    }
}

/*
 * Hosts the whole app in one activity. Before composing, it installs the platform, a permission
 * asker and a crash hook, and it picks the theme. It wires the back button to the shared page
 * stack and opens deep links from launch and new intents. It also refreshes the account and
 * purchases when the user returns, and saves telemetry when the activity stops.
 */
package ru.talnolor.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import hd.app.App
import hd.app.HomeBack
import hd.app.LoginLink
import hd.app.Page
import hd.app.WeatherLink
import hd.app.checkTextRevisions
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.Storage
import hd.app.data.Telemetry
import hd.app.flushTelemetry
import hd.app.persistTelemetry
import hd.app.refreshAccount
import hd.app.refreshPurchases
import hd.app.screens.PageStack
import hd.app.screens.prepareCities
import hd.app.theme.AppTheme
import hd.app.theme.Platform
import hd.app.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Единственный экран приложения: платформа, тема, оболочка [App], «назад» и переходы из уведомлений и входа. */
class MainActivity : ComponentActivity() {
    /**
     * This stack is shared by the composed `App` and the back callback, so back presses close
     * pages that were opened from inside the UI.
     */
    private val pages = PageStack<Page>()

    // Ответ на запрос разрешения уведомлений — тому, кто спросил.
    private var answer: ((Boolean) -> Unit)? = null
    /**
     * Registered as a field so the launcher exists before the activity starts. The stored answer
     * is called once and then cleared.
     */
    private val ask = registerForActivityResult(ActivityResultContracts.RequestPermission()) { answer?.invoke(it); answer = null }

    override fun onCreate(savedInstanceState: Bundle?) {
        // До первой композиции: ThemeMode, Storage и Telemetry читают Platform.current.
        if (!Platform.installed) Platform.install(AndroidPlatform(applicationContext))
        (Platform.current as? AndroidPlatform)?.asker = { done -> answer = done; ask.launch(Manifest.permission.POST_NOTIFICATIONS) }
        // The flag is in the companion, so a recreated activity does not wrap the handler a second
        // time. Crashes are recorded first and then passed on to the earlier handler.
        if (!crashHooked) {
            crashHooked = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e -> Telemetry.crash(e); previous?.uncaughtException(t, e) }
        }
        // Must come before `super.onCreate` for the theme to apply to this activity.
        setTheme(if (ThemeMode.dark) R.style.Theme_MyDesign_Dark else R.style.Theme_MyDesign)
        super.onCreate(savedInstanceState)
        // Назад: закрыть страницу, иначе шаг главного экрана (HomeBack), иначе выйти.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val home = HomeBack.action
                // The checks run in order: pop a page if any are open, then run the home screen's
                // step, and only then leave.
                if (!pages.isEmpty) pages.pop() else if (home != null) home() else finish()
            }
        })
        val sharing = PhoneSharing(this)
        setContent { AppTheme { App(pages, sharing) } }
        // On recreation the state bundle is non-null. The launch intent is therefore not handled
        // again after, for example, a rotation.
        if (savedInstanceState == null) open(intent)
        // Slow startup work runs off the main thread, after the UI has been set.
        lifecycleScope.launch(Dispatchers.IO) {
            prepareCities()
            checkTextRevisions()
            flushTelemetry()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    // Возврат в приложение (например, после оплаты в браузере) — учётная запись и покупки заново.
    override fun onRestart() {
        super.onRestart()
        // Runs every time the activity comes back from stopped, not on first launch.
        lifecycleScope.launch(Dispatchers.IO) { refreshAccount(); refreshPurchases() }
    }

    override fun onStop() {
        // Saved before the activity stops, in case the process is ended while in the background.
        persistTelemetry()
        super.onStop()
    }

    /** Переходы из уведомлений TransitAlarm и ссылка возврата со входа (ticket или error). */
    private fun open(intent: Intent) {
        // Only the first matching extra is acted on.
        when {
            intent.getBooleanExtra("open_transits", false) -> WeatherLink.open()
            intent.hasExtra("open_season") -> WeatherLink.openSeason(intent.getIntExtra("open_season", 0))
            intent.getBooleanExtra("open_portals", false) ->
                Purchases.me(Storage.load())?.let { pages.push(Page.Dream(it, portals = true)) }
            intent.getBooleanExtra("open_pair_transits", false) -> {
                val saved = Storage.load()
                val me = Purchases.me(saved)
                val partner = MyChart.partnerAmong(saved)
                // Needs both the user's chart and a partner chart, and otherwise does nothing.
                if (me != null && partner != null) pages.push(Page.Composite(me, partner, transits = true))
            }
        }
        // The login return link is checked on every intent, independently of the extras above.
        intent.data?.let { LoginLink.open(it.getQueryParameter("ticket"), it.getQueryParameter("error")) }
    }

    private companion object {
        /** Обработчик падений ставится один раз на процесс. */
        var crashHooked = false
    }
}

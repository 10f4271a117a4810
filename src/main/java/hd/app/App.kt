/*
 * Builds the app's root screen. App keeps the top-level state: the tab, the home branch, and the
 * chart and folder lists loaded from Storage. It also starts the background work: account and
 * purchase refresh, update checks, filling in missing summaries, phone binding and unbinding, and
 * cloud sync serialized by one Mutex. From PageStack it derives the visible pages, the user's own
 * chart and its pair, and the active quick button. It hands all of this to AppContent inside a
 * navigation drawer whose content is Menu; deeper screens open pages through composition locals.
 */
package hd.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hd.app.chart.GateRequest
import hd.app.chart.LocalBuyPairPdf
import hd.app.chart.LocalBuyPdf
import hd.app.chart.LocalShareImage
import hd.app.chart.LocalSubscribe
import hd.app.data.Account
import hd.app.data.AppUpdate
import hd.app.data.Binding
import hd.app.data.ChartView
import hd.app.data.Features
import hd.app.data.Folder
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Shown
import hd.app.data.Snapshot
import hd.app.data.Storage
import hd.app.data.Sync
import hd.app.data.Telemetry
import hd.app.data.summarized
import hd.app.screens.AboutPage
import hd.app.screens.BindingDialogs
import hd.app.screens.HomeTarget
import hd.app.screens.PageStack
import hd.app.screens.Quick
import hd.app.screens.ThemeSwitch
import hd.app.theme.Marks
import hd.app.theme.Palette
import hd.app.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Название раздела «Карта сна» в меню. */
private const val DREAM_TITLE = "Карта сна"

/**
 * Root composable. Every piece of state is remembered here, so it lives as long as this
 * composition. Effects keyed on flags such as WeatherLink.requested or Binding.erased consume
 * their request by resetting the flag first.
 */
@Composable
fun App(
    pages: PageStack<Page>,
    sharing: Sharing,
) {
    // Стартовая вкладка — «Вглубь себя», если главный экран включён, иначе «Текущая погода».
    val tab = remember { mutableStateOf(if (Features.home) Tab.HOME else Tab.NOW) }
    // Открытая ветка внутри «Вглубь себя»; null — хаб.
    val homeBranch = remember { mutableStateOf<String?>(null) }
    // justAdded and goal are held at root level and only passed down to AppContent; nothing in App
    // reads them.
    val justAdded = remember { mutableStateOf<SavedChart?>(null) }
    val goal = remember { mutableStateOf<HomeTarget?>(null) }
    val inBranch = homeBranch.value != null
    // SideEffect runs after every successful recomposition, so HomeBack.action always matches the
    // latest tab and branch; null leaves the back press to whoever reads HomeBack.
    SideEffect {
        // Системная «назад» при главном экране: с другой вкладки — на главную, из ветки — в хаб.
        HomeBack.action =
            when {
                // The other-tab case is checked first. Example: on tab NOW with a branch still
                // set, one back press returns to HOME with the branch kept, and a second press
                // clears the branch.
                Features.home && tab.value != Tab.HOME -> { { tab.value = Tab.HOME } }
                Features.home && inBranch -> { { homeBranch.value = null } }
                else -> null
            }
    }
    // Вкладка внутри «Текущей погоды».
    val nowTab = remember { mutableStateOf(0) }
    // Переход по ссылке погоды: стек сбрасывается, открывается нужная вкладка «Текущей погоды».
    LaunchedEffect(WeatherLink.requested) {
        // Resetting the flag before acting lets a later link with the same tab start the effect
        // again; the restart caused by the reset itself returns here.
        if (!WeatherLink.requested) return@LaunchedEffect
        WeatherLink.requested = false
        // The stack is cleared before switching, so the chosen tab is not hidden under open pages.
        pages.popAll()
        nowTab.value = WeatherLink.tab
        tab.value = Tab.NOW
    }
    // Переход по ссылке входа — на вкладку учётной записи.
    LaunchedEffect(LoginLink.requested) {
        if (!LoginLink.requested) return@LaunchedEffect
        LoginLink.requested = false
        pages.popAll()
        tab.value = Tab.ACCOUNT
    }
    val aboutPage = remember { mutableStateOf(AboutPage.ABOUT) }
    // Loaded once into snapshot-state lists, so in-place edits recompose the UI and are seen by
    // the snapshotFlow in the sync effect.
    val folders = remember { mutableStateListOf<Folder>().apply { addAll(Storage.loadFolders()) } }
    val charts = remember { mutableStateListOf<SavedChart>().apply { addAll(Storage.load()) } }
    // remember is used as a one-time call during the first composition; the migrated lists are not
    // written to Storage here.
    remember {
        migrateOwners(charts, folders)
    }
    // Сменился вход — владение карт и папок разбирается заново.
    val pass = Account.session?.pass
    // Keyed on the sign-in pass, so this also runs once at start. When Binding.migrate returns
    // null, migrateOwners leaves the lists untouched.
    LaunchedEffect(pass) {
        migrateOwners(charts, folders)
    }
    val snackbar = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    remember {
        // Account.load runs synchronously once; the network refresh below follows on the IO
        // dispatcher.
        Account.load()
    }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { Account.refresh() }
    }
    LaunchedEffect(Unit) {
        // 60 * 60_000 ms is one hour. The loop stops when the composition leaves, because
        // LaunchedEffect cancels the pending delay.
        while (true) {
            withContext(Dispatchers.IO) { AppUpdate.load() }
            delay(60 * 60_000)
        }
    }
    val email = Account.session?.email
    // Keyed on the e-mail, so purchases are fetched again on sign-in, sign-out or an account
    // switch.
    LaunchedEffect(email) {
        withContext(Dispatchers.IO) { Purchases.refresh() }
    }
    // Картам без сводки она досчитывается в фоне и сохраняется.
    LaunchedEffect(Unit) {
        // Only charts that lacked a summary at launch are handled. Each one is computed on the
        // Default dispatcher, and a failure becomes null through getOrNull.
        val missing = charts.filter { it.summary == null }
        if (missing.isEmpty()) return@LaunchedEffect
        val done = withContext(Dispatchers.Default) {
            missing.associate { it.id to runCatching { it.summarized().summary }.getOrNull() }
        }
        // Results are matched by id, and only charts that still have no summary take one. A chart
        // added meanwhile finds no entry in done and keeps a null summary. The list is saved even
        // when every result is null.
        charts.replaceAll { if (it.summary == null) it.copy(summary = done[it.id]) else it }
        Storage.save(charts)
    }
    remember {
        Sync.load()
    }
    // Обмен с облаком — по одному за раз.
    val syncLock = remember { Mutex() }
    // Облако — только для вошедшего и только если синхронизация включена.
    val token = Account.session?.token
    // Keyed on the token and the sync switch: signing out or turning sync off cancels the running
    // collector.
    LaunchedEffect(token, Sync.enabled) {
        if (Account.session == null || !Sync.enabled)
            return@LaunchedEffect
        // The first exchange is launched on its own, so it does not delay collecting edits. The
        // flow compares copies taken by toList. Example: three edits 0.5 s apart cause one
        // exchange 2 s after the last edit.
        launch { syncNow(lock = syncLock, charts = charts, folders = folders) }
        // drop(1) пропускает начальный снимок: дальше обмен идёт после правок, с паузой в 2 с.
        snapshotFlow { Snapshot(charts.toList(), folders.toList()) }
            .drop(1)
            .debounce(2_000L)
            .collect { syncNow(lock = syncLock, charts = charts, folders = folders) }
    }
    // Отвязка: карты и папки правятся и сохраняются, если что-то изменилось.
    val erased = Binding.erased
    // Same consume-then-act pattern as the link effects. Comparing the lists before saving avoids
    // writing Storage when unbinding changed nothing.
    LaunchedEffect(erased) {
        val phone = Binding.erased ?: return@LaunchedEffect
        Binding.erased = null
        val (mapped, mappedFolders) = Binding.unbind(charts.toList(), folders.toList(), phone)
        if (mapped != charts.toList()) {
            charts.clear()
            charts.addAll(mapped)
            Storage.save(charts)
        }
        if (mappedFolders != folders.toList()) {
            folders.clear()
            folders.addAll(mappedFolders)
            Storage.saveFolders(folders)
        }
    }
    // Привязка к телефону — так же.
    val bindPhone = Binding.bindPhone
    LaunchedEffect(bindPhone) {
        val phone = Binding.bindPhone ?: return@LaunchedEffect
        Binding.bindPhone = null
        // Same shape as unbinding, with Binding.bind in place of Binding.unbind; lists and Storage
        // are touched only when the result differs.
        val (mapped, mappedFolders) = Binding.bind(charts.toList(), folders.toList(), phone, false)
        if (mapped != charts.toList()) {
            charts.clear()
            charts.addAll(mapped)
            Storage.save(charts)
        }
        if (mappedFolders != folders.toList()) {
            folders.clear()
            folders.addAll(mappedFolders)
            Storage.saveFolders(folders)
        }
    }
    // BindingDialogs receives a callback that runs one locked exchange with the current lists.
    BindingDialogs(charts, folders) { syncNow(lock = syncLock, charts = charts, folders = folders) }
    // Telemetry is set up once, in this order: load, firstRun, then applyAds.
    remember {
        Telemetry.load()
        Telemetry.firstRun()
        Telemetry.applyAds()
    }
    LaunchedEffect(Unit) {
        // Runs Sync.run right away and then every 5 minutes (5 * 60_000 ms), on the IO dispatcher.
        while (true) {
            withContext(Dispatchers.IO) { Sync.run() }
            delay(5 * 60_000)
        }
    }
    LaunchedEffect(Unit) {
        // Waits first and then runs Sync.run every minute, so its first call comes 60 s after
        // start.
        while (true) {
            delay(60_000)
            withContext(Dispatchers.IO) { Sync.run() }
        }
    }
    // События открытия экранов — по смене вкладки и страницы.
    LaunchedEffect(tab.value) {
        // The event carries the lowercased enum name, e.g. Tab.CHARTS becomes "charts".
        Telemetry.event("screen_opened", "screen" to tab.value.name.lowercase())
    }
    // Keyed on the stack depth only, so replacing a page at the same depth sends no event. A pop
    // reports the new top page; a class with no simple name is reported as an empty string.
    LaunchedEffect(pages.entries.size) {
        pages.entries.lastOrNull()?.page?.let {
            Telemetry.event("screen_opened", "screen" to (it::class.simpleName ?: "").lowercase())
        }
    }
    // An empty onDismissRequest means only the two buttons close the dialog, and each one records
    // the answer.
    if (Telemetry.askNotice) {
        // Закрыть мимо кнопок нельзя.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { Telemetry.answerNotice(true) }) { Text("Разрешить") } },
            dismissButton = { TextButton(onClick = { Telemetry.answerNotice(false) }) { Text("Не сейчас") } },
            title = { Text("Уведомления") },
            text = { Text("Присылать уведомления?") },
        )
    }
    remember {
        AppUpdate.load()
    }
    // Предложение обновиться не показывается поверх вопроса об уведомлениях.
    val offer = AppUpdate.offer?.takeUnless { Telemetry.askNotice }
    if (offer != null) {
        val uriHandler = LocalUriHandler.current
        AlertDialog(
            onDismissRequest = { AppUpdate.later() },
            confirmButton = {
                TextButton(onClick = {
                    // Ссылку может быть нечем открыть.
                    runCatching { uriHandler.openUri(offer.url) }
                    AppUpdate.later()
                }) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(onClick = { AppUpdate.later() }) { Text("Позже") }
            },
            title = { Text("Вышла версия ${offer.version}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        "Обновите приложение в RuStore — это пара нажатий, карты и покупки останутся на месте.",
                        fontSize = 14.sp,
                    )
                    // The "what's new" block is shown only when the offer carries news text.
                    offer.news?.let { news ->
                        Spacer(Modifier.height(12.dp))
                        Text("Что нового", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text(news, color = Palette.textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            },
        )
    }

    // drawerState.open suspends, so it is launched in the remembered scope.
    val openMenu: () -> Unit = { scope.launch { drawerState.open() } }

    // GateRequest.cell decides whether a Cell page or a Gate page is pushed.
    val openGate: (GateRequest) -> Unit = { pages.push(if (it.cell) Page.Cell(it) else Page.Gate(it)) }
    // Своя карта — только когда известны покупки; пара — только при своей карте.
    val mine = if (Purchases.live != null) Purchases.me(charts) else null
    val close = if (mine != null) Purchases.closeAmong(charts) else null

    // Страницы, что остаются или въезжают на экран, в порядке открытия.
    val open = pages.entries.filter { it.state.targetState }.map { it.page }
    val top = open.lastOrNull()
    // Поверх страниц правки и покупки быстрые кнопки не показываются.
    val editing = top is Page.Edit || top is Page.FolderName || top is Page.Subscribe ||
        top is Page.BuyPdf || top is Page.PickClose || top is Page.PickPerson

    // No quick buttons without an own chart, or while an edit or purchase page is on top. HOME
    // needs Features.home and PAIR needs a close chart.
    val quicks = if (mine == null || editing) emptyList() else
        listOfNotNull(
            Quick.HOME.takeIf { Features.home },
            Quick.CHART,
            Quick.CYCLES,
            Quick.PAIR.takeIf { close != null },
            Quick.DREAM,
        )
    // Фон главного: схема — на пустой главной, космос — на ней же в тёмной теме.
    val onHome = tab.value == Tab.HOME && open.isEmpty()
    // space implies onHome, so the cosmos background only ever appears together with the scheme
    // background.
    val space = onHome && ThemeMode.dark
    SideEffect {
        HomeBack.space = space
        HomeBack.scheme = onHome
    }
    // Последняя страница, не считая ворот и клеток, открытых поверх неё.
    val shownPage = open.lastOrNull { it !is Page.Gate && it !is Page.Cell }
    // Example: Page.Open of the chart whose id equals mine.id highlights CHART. Composite compares
    // id sets, so the pair matches in either order. With no page open, HOME is highlighted only on
    // the home tab.
    val activeQuick = when (shownPage) {
        is Page.Open -> Quick.CHART.takeIf { shownPage.chart.id == mine?.id }
        is Page.Cycles -> Quick.CYCLES.takeIf { shownPage.chart.id == mine?.id }
        is Page.Composite -> if (close != null && setOf(shownPage.a.id, shownPage.b.id) == setOf(mine?.id, close.id)) Quick.PAIR else null
        is Page.Dream -> Quick.DREAM.takeIf { shownPage.chart.id == mine?.id }
        null -> Quick.HOME.takeIf { tab.value == Tab.HOME }
        else -> null
    }

    // Deeper screens push subscribe and PDF pages or share images through these locals, without
    // callbacks passed down every level. Image sharing reports its outcome through say.
    CompositionLocalProvider(
        LocalSubscribe provides { chart -> pages.push(Page.Subscribe(chart)) },
        LocalBuyPdf provides { chart -> pages.push(Page.BuyPdf(chart)) },
        LocalBuyPairPdf provides { a, b -> pages.push(Page.BuyPdf(a, b)) },
        LocalShareImage provides { name, message, content -> say(scope, snackbar) { sharing.image(name, message, content) } },
    ) {
        // AppMenuContent switches the tab, clears the goal, resets the about page and closes the drawer.
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = { AppMenuContent(scope, drawerState, tab, goal, aboutPage) },
        ) {
            AppContent(
                tabState = tab,
                pages = pages,
                shownPage = shownPage,
                top = top,
                mine = mine,
                close = close,
                charts = charts,
                folders = folders,
                quicks = quicks,
                activeQuick = activeQuick,
                openGate = openGate,
                openMenu = openMenu,
                snackbar = snackbar,
                sharing = sharing,
                scope = scope,
                space = space,
                open = open,
                homeBranchState = homeBranch,
                goalState = goal,
                nowTabState = nowTab,
                justAddedState = justAdded,
                aboutPageState = aboutPage,
            )
        }
    }
}

// ── Общее ─────────────────────────────────────────────────────────────

/** Что показано на экране: верхняя из страниц карты, пары, циклов или групп. */
internal fun shownOf(pages: List<Page>): Shown? {
    // Walks the stack from the top down, and the first chart, pair, cycle or group page wins.
    // Example: [Open(A), Composite(A, B), Gate] gives Couple(A, B).
    for (i in pages.indices.reversed()) {
        when (val page = pages[i]) {
            is Page.Open -> return Shown.Chart(page.chart)
            is Page.Dream -> return Shown.Chart(page.chart)
            is Page.Composite -> return Shown.Couple(page.a, page.b)
            is Page.Cycles -> return Shown.Cycle(page.chart, page.shown.value)
            is Page.Penta -> return Shown.Group
            else -> {}
        }
    }
    // Reached when no page of those kinds is open, including an empty stack.
    return null
}

/** Привести владение карт и папок в порядок, если есть что менять. */
private fun migrateOwners(
    charts: MutableList<SavedChart>,
    folders: MutableList<Folder>,
) {
    // A null from Binding.migrate means nothing changes. Otherwise the contents are replaced in
    // place, so the remembered state lists and their observers are kept; nothing is saved here.
    val (mapped, mappedFolders) = Binding.migrate(charts.toList(), folders.toList()) ?: return
    charts.clear(); charts.addAll(mapped)
    folders.clear(); folders.addAll(mappedFolders)
}

/**
 * Один обмен с облаком под замком. Результат применяется, только если списки не менялись, пока шёл запрос.
 */
internal suspend fun syncNow(
    lock: Mutex,
    charts: MutableList<SavedChart>,
    folders: MutableList<Folder>,
) {
    lock.withLock {
        // Copies of both lists are taken under the lock; they serve both as the request and as the
        // reference for the later staleness check.
        val before = Snapshot(charts.toList(), folders.toList())
        // A failed or rejected exchange ends the call silently, with no commit and no local
        // change.
        val result = withContext(Dispatchers.IO) { runCatching { Sync.exchange(before) }.getOrNull() } ?: return
        var merged = result.merged
        if (result.changed) {
            // Пришедшим без сводки она досчитывается; не вышло — карта остаётся как есть.
            merged = merged.copy(charts = withContext(Dispatchers.Default) {
                merged.charts.map { chart ->
                    if (chart.summary == null) runCatching { chart.summarized() }.getOrDefault(chart) else chart
                }
            })
        }
        // If the user edited the lists while the exchange ran, the result is dropped and not
        // committed. That edit changes the snapshot, which leads the collector in App to run a new
        // exchange.
        if (Snapshot(charts.toList(), folders.toList()) == before) {
            if (result.changed) {
                // Each list is replaced and saved only when it differs from the merged one, so an
                // unchanged list is not written again.
                if (folders.toList() != merged.folders) {
                    folders.clear()
                    folders.addAll(merged.folders)
                    Storage.saveFolders(folders)
                }
                if (charts.toList() != merged.charts) {
                    charts.clear()
                    charts.addAll(merged.charts)
                    Storage.save(charts)
                }
            }
            // Commit happens only when the local lists still equal the sent snapshot, whether or
            // not the server result changed anything.
            Sync.commit(result)
        }
    }
}

/** Выполнить действие и показать в плашке его результат или ошибку. */
internal fun say(scope: CoroutineScope, snackbar: SnackbarHostState, action: () -> String) {
    // The action runs synchronously on the caller's thread. An exception becomes a failure text
    // with its message, and a missing message is printed as "null".
    val msg = runCatching { action() }.getOrElse { "Не получилось: ${it.message}" }
    // Only showing the snackbar is launched; it suspends until the snackbar is dismissed.
    scope.launch { snackbar.showSnackbar(msg) }
}

/**
 * Shares a chart view through Sharing and reports the returned text or the error in the snackbar;
 * map defaults to ChartMap.BODY.
 */
internal fun share(
    sharing: Sharing,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    view: ChartView,
    name: String,
    message: String,
    map: ChartMap = ChartMap.BODY,
) {
    say(scope, snackbar) { sharing.chart(view, name, message, map) }
}

/** Открыть быструю кнопку: главную — сбросив стек, прочие — единственной страницей поверх вкладки. */
internal fun openQuick(
    mine: SavedChart?,
    close: SavedChart?,
    quick: Quick,
    stack: PageStack<Page>,
    active: Quick?,
    top: Page?,
    shown: Page?,
    tab: MutableState<Tab>,
    branch: MutableState<String?>,
) {
    // Without an own chart no quick button does anything.
    val chart = mine ?: return
    // HOME clears the whole stack and resets the branch, so the hub of the home tab is shown.
    if (quick == Quick.HOME) {
        stack.popAll()
        tab.value = Tab.HOME
        branch.value = null
        return
    }
    // Уже открыто и ничем не перекрыто — ничего не делаем.
    if (quick == active && top == shown) return
    val page = when (quick) {
        Quick.CYCLES -> Page.Cycles(chart)
        Quick.CHART -> Page.Open(chart)
        // With no close chart the function returns before the stack is touched.
        Quick.PAIR -> Page.Composite(chart, close ?: return)
        Quick.DREAM -> Page.Dream(chart)
        // HOME was handled above; this branch only keeps the when exhaustive.
        Quick.HOME -> return
    }
    // Clearing before the push leaves the quick page as the only page on the stack.
    stack.popAll()
    stack.push(page)
}

@Composable
fun Menu(
    tab: Tab,
    onTab: (Tab) -> Unit,
) {
    // Zero corner radius gives the drawer sheet square corners.
    ModalDrawerSheet(drawerShape = RoundedCornerShape(0.dp), drawerContainerColor = Palette.surface) {
        Spacer(Modifier.height(12.dp))
        // The home item has no stems, so it stands apart from the column of centre items below it.
        if (Features.home) {
            MenuItem("Вглубь себя", Marks.painter("bar_home"), tab == Tab.HOME, false, false) { onTab(Tab.HOME) }
        }
        // Пункты-центры соединены стеблями в столб: above и below тянут линию вверх и вниз от значка.
        MenuItem("Текущая погода", Marks.painter("center_head"), tab == Tab.NOW, below = true) { onTab(Tab.NOW) }
        MenuItem(
            "Мои карты",
            Marks.painter("center_ajna"),
            tab == Tab.CHARTS,
            above = true,

            below = true,
        ) { onTab(Tab.CHARTS) }
        MenuItem(
            "Жизненные циклы",
            Marks.painter("center_throat"),
            tab == Tab.CYCLES,
            above = true,
            below = true,
        ) { onTab(Tab.CYCLES) }
        // This item uses a 0.6 dp inset instead of the default 3 dp, so its stems start closer to
        // the icon's edge.
        MenuItem(
            "Отношения",
            Marks.painter("center_g"),
            tab == Tab.COMPOSITE,
            above = true,
            below = true,

            inset = 0.6.dp,
        ) { onTab(Tab.COMPOSITE) }
        MenuItem(
            "Группы",
            Marks.painter("center_sacral"),
            tab == Tab.PENTA,
            above = true,
            below = true,
        ) { onTab(Tab.PENTA) }
        MenuItem(
            DREAM_TITLE,
            Marks.painter("center_root"),
            tab == Tab.DREAM,
            above = true,
        ) { onTab(Tab.DREAM) }
        HorizontalDivider(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), color = Palette.outline)
        MenuItem("Мои папки", Marks.painter("menu_folders"), tab == Tab.FOLDERS) { onTab(Tab.FOLDERS) }
        MenuItem("Мои покупки", Marks.painter("menu_purchases"), tab == Tab.PURCHASES) { onTab(Tab.PURCHASES) }
        MenuItem("Настройки", Marks.painter("menu_settings"), tab == Tab.SETTINGS) { onTab(Tab.SETTINGS) }
        // The label depends on the session, but both cases open the same ACCOUNT tab.
        MenuItem(if (Account.session == null) "Войти" else "Учётная запись", Marks.painter("menu_account"), tab == Tab.ACCOUNT) { onTab(Tab.ACCOUNT) }
        MenuItem("О приложении", Marks.painter("menu_about"), tab == Tab.ABOUT) { onTab(Tab.ABOUT) }
        // The weighted spacer takes the leftover height and pushes the theme switch to the bottom
        // of the sheet.
        Spacer(Modifier.weight(1f))
        // Переключатель темы — внизу справа.
        Box(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 14.dp, bottom = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            ThemeSwitch(ThemeMode.dark) { ThemeMode.select(it) }
        }
    }
}

/** Тонкий переключатель: при включении кружок растёт и уезжает вправо. */
@Composable
fun ThinSwitch(on: Boolean, onChange: (Boolean) -> Unit) {
    // Knob size and padding animate together, so the knob grows while it slides.
    val size by animateDpAsState(if (on) 24.dp else 16.dp)
    val pad by animateDpAsState(if (on) 24.dp else 4.dp)
    Box(
        Modifier
            .size(52.dp, 32.dp)
            .clip(CircleShape)
            .background(if (on) Palette.text else Palette.outline)
            .border(1.dp, if (on) Palette.text else Palette.textMuted, CircleShape)
            .clickable { onChange(!on) },
    ) {
        // The knob is centred in a 24 dp slot that starts at pad. Off: 4 + (24 − 16) / 2 = 8 dp,
        // so the knob spans 8–24 dp. On: 24 + 0 = 24 dp, so it spans 24–48 dp inside the 52 dp
        // track.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = pad + (24.dp - size) / 2)
                .size(size)
                .background(if (on) Palette.background else Palette.textMuted, CircleShape),
        )
    }
}

/** Цвет невыбранных значков и стеблей меню — середина между приглушённым текстом и контуром. */
val menuIconColor: Color
    get() = lerp(Palette.textMuted, Palette.outline, 0.5f)

/**
 * Drawer row whose icon can grow stems. The unselected icon colour and the stem colour are both
 * menuIconColor, so stems and idle icons match.
 */
@Composable
private fun MenuItem(
    text: String,
    painter: Painter,
    selected: Boolean,
    above: Boolean = false,
    below: Boolean = false,
    inset: Dp = 3.dp,
    onClick: () -> Unit,
) {
    val iconColor = menuIconColor
    NavigationDrawerItem(
        label = { Text(text, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) },
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                painter, null, modifier = Modifier.size(24.dp).drawBehind {
                    // Стебли рисуются за значком: вверх и вниз на 17 dp, с отступом inset от его края.
                    val x = size.width / 2
                    // The inset is converted to pixels and measured from the icon's top and bottom
                    // edges inward. The line is 1 dp wide and reaches 17 dp beyond the 24 dp icon.
                    val pad = inset.toPx()
                    val width = 1.dp.toPx()
                    val step = 17.dp.toPx()
                    if (above)
                        // The upper stem starts inset px inside the top edge and ends 17 dp above
                        // it. The overlap sits behind the icon because it is drawn in drawBehind.
                        drawLine(stemBrush(selected, iconColor, pad, -step), Offset(x, pad), Offset(x, -step), width)
                    if (below)
                        // The lower stem mirrors it, from inset px above the bottom edge to 17 dp
                        // below.
                        drawLine(stemBrush(selected, iconColor, size.height - pad, size.height + step), Offset(x, size.height - pad), Offset(x, size.height + step), width)
                },
            )
        },
        modifier = Modifier.padding(horizontal = 12.dp),
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color.Transparent,
            unselectedContainerColor = Color.Transparent,
            selectedIconColor = Palette.text, unselectedIconColor = iconColor,
            selectedTextColor = Palette.text, unselectedTextColor = Palette.text,
        ),
    )
}

/** Кисть стебля: у выбранного пункта — градиент от цвета текста к базовому, у прочих — сплошной базовый. */
private fun stemBrush(selected: Boolean, base: Color, from: Float, to: Float): Brush =
    if (selected)
        /**
         * startY and endY are the stem's own ends, so the text colour sits at the icon and fades
         * to the base colour away from it. For the upper stem startY is greater than endY, so the
         * gradient runs upward.
         */
        Brush.verticalGradient(
            listOf(Palette.text, base),
            startY = from,
            endY = to,
        )
    else
        SolidColor(base)

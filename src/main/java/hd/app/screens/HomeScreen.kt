package hd.app.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import hd.app.chart.CROWD_TABS
import hd.app.chart.GROUP_MODE_TABS
import hd.app.chart.INTIMACY_TABS
import hd.app.chart.MONEY_TABS
import hd.app.data.Features
import hd.app.data.Quarter
import hd.engine.Chart

const val HOME_PAIR = "pair"

private const val SPHERE_REACH = 1.6f

private const val STAR_DRIFT = 0.008f

private val RING_REACH = listOf(1.06f, 1f, 0.96f, 1f, 1.03f, 0.98f, 1f)

/** Chart tabs open without a subscription. */
private val FREE_CHART_TABS = setOf("Детали", "Каналы и ворота", "Центры", "Переменные")

/** Money and intimacy tabs, shown under the "life" branch instead of "self". */
private val LIFE_TABS = MONEY_TABS + INTIMACY_TABS

private val LOCK = outline("M6.5 11h11v9h-11z", "M8.8 11V7.8a3.2 3.2 0 0 1 6.4 0V11")

private val pace = HomePace()

private const val PACE_WINDOW = 90

private const val PACE_SLOW = 24L

private const val PACE_WARM = 3000L

private const val PACE_PAUSE = 250L

private var shadeFor: Color = Color.Unspecified

private var shadeBrush: Brush = SolidColor(Color.Transparent)

/**
 * listOfNotNull drops the "mind" branch when schemes are off; every other branch is always
 * present.
 */
fun homeBranches(chart: Chart, closeName: String?, choosesClose: Boolean = false): List<HomeBranch> = listOfNotNull(
        HomeBranch(
            "self", "Кто я", 0,
            (detailTitles(chart) - LIFE_TABS.toSet()).map { t ->
                HomePill(t, HomeTarget.Chart(null, t), t in FREE_CHART_TABS)
            } + (if (Features.voices)
                listOf(Quarter.title(chart), "Голоса ума").map {
                    HomePill(it, HomeTarget.Chart(ChartMode.WHEEL, it))
                } else emptyList())
        ),
        HomeBranch("today", "Сегодня", 1, todayPills(closeName != null)),
        if (Features.schemes) HomeBranch(
            "mind", "Ум и тело", 2, orientationTabs()
                .map { HomePill(it, HomeTarget.Chart(ChartMode.ORIENTATION, it)) }
        ) else null,
        HomeBranch(
            "life", "Деньги и люди", 3,
            LIFE_TABS.map { HomePill(it, HomeTarget.Chart(null, it)) } +
                lifeTabs(Features.group, ChartMode.GROUP, GROUP_MODE_TABS) +
                lifeTabs(Features.group, ChartMode.CROWD, CROWD_TABS)
        ),
        homePair(closeName, choosesClose),
        HomeBranch(
            "years", "Жизненные циклы", 4,
            cycleTabs().map { (t, free) -> HomePill(t, HomeTarget.Cycles(t), free) }
        ),
        HomeBranch(
            "dream", "Сон", 6, DREAM_TABS.mapIndexed { i, t ->
                HomePill(
                    if (i == 0) "Карта сна" else t, HomeTarget.Dream(i),
                    free = i == 0
                )
            }
        )
    )

/** Today's pills; the pair and dream transit readings follow the weather tab. */
private fun todayPills(hasClose: Boolean): List<HomePill> = buildList {
    for (t in nowTabs(true)) {
        val title = when (t) {
            "Влияние погоды на меня" -> "Анализ влияния транзитов"
            "Сезоны" -> "Мои сезоны"
            else -> t
        }
        // Access and target use the raw tab name, not the renamed title, so renaming a tab in the
        // when above leaves its access unchanged; a tab is free only when nowTabs(false) also
        // lists it.
        add(HomePill(title, HomeTarget.Now(t), t in nowTabs(false)))
        // The pair and dream transit pills go directly after the weather tab; the pair one appears
        // only when a close person is named.
        if (t == "Влияние погоды на меня") {
            if (hasClose) add(HomePill("Анализ транзитов пары", HomeTarget.Pair(2)))
            add(HomePill("Транзиты моего сна", HomeTarget.Dream(4)))
        }
    }
}

/**
 * Group and crowd pills are both gated on Features.group.
 */
private fun lifeTabs(on: Boolean, mode: ChartMode, tabs: List<String>): List<HomePill> =
    if (!on) emptyList() else tabs.map { HomePill(it, HomeTarget.Chart(mode, it)) }

fun homePair(closeName: String?, choosesClose: Boolean): HomeBranch {
    // A named close person takes priority over choosesClose.
    val title = when {
        closeName != null -> "Я + $closeName"
        choosesClose -> "Выбрать близкого"
        else -> "Отношения"
    }
    // This branch passes null where the other branches pass a number; the first two composite
    // pills are free and the first is renamed.
    return HomeBranch(
        HOME_PAIR, title, null,
        COMPOSITE_TITLES.mapIndexed { i, t ->
            HomePill(
                if (i == 0) "Карта пары" else t, HomeTarget.Pair(i),
                free = i <= 1
            )
        }
    )
}

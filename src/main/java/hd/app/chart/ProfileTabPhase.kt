package hd.app.chart

import androidx.compose.runtime.Composable

/**
 * Текст одной фазы собирается из секций [SECTIONS], у которых есть текст.
 * Без подписки вместо него показывается заглушка.
 */
@Composable
internal fun ProfileTabPhase(subscribed: Boolean, title: String, index: Int, texts: Map<String, String>, subject: String) {
    // Returning early means phaseText is never built for non-subscribers.
    if (!subscribed) { ForSubscribers("Фаза «$title»"); return }
    // Sections without text are dropped, keeping SECTIONS order.
    Markup(
        phaseText(index, SECTIONS.mapNotNull { (col, head) ->
            texts["$subject part=$col view=full"]?.let { head to it }
        }),
    )
}

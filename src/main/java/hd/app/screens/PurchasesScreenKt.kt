package hd.app.screens

import hd.app.data.Purchases
import hd.app.data.SavedChart

/**
 * Uses the Russian locale so month names match the Russian user messages; a new formatter is built
 * per call.
 */
private fun day(time: Long): String =
    java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale("ru")).format(java.util.Date(time))

/**
 * Погашает промокод. Возврат — пара (успех, сообщение для пользователя).
 */
private suspend fun redeemPromo(
    chart: SavedChart,
    code: String,
    extending: Boolean,
): Pair<Boolean, String> =
    runCatching { Purchases.redeem(code, "subscription", chart) }
        .fold(
            onSuccess = { p ->
                val msg = if (extending) {
                    "Готово: подписка продлена до ${day(p.until)}"
                } else {
                    "Готово: подписка на карту «${chart.name}» до ${day(p.until)}"
                }
                true to msg
            },
            onFailure = { e -> false to (e.message ?: "Не получилось, попробуйте ещё раз") },
        )

private suspend fun refreshPurchasesQuietly() {
    Purchases.refreshQuietly()
}

package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.AccountError
import hd.app.data.AccountInfo
import hd.app.data.Purchases
import hd.app.data.SavedChart
import hd.app.data.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun readAccount(state: MutableState<AccountInfo?>): AccountInfo? = state.value
private fun readText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagAgain(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagAgain(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Lists what deleting the account would take away, plus whether active purchases exist
// and whether any of them is a paid subscription.
private fun deleteLoss(maps: List<SavedChart>): DeleteLoss {
    val byId = maps.associateBy { it.id }
    // Only active purchases count here; the purchase-history line below checks the full list,
    // inactive ones included.
    val bought = Purchases.list.filter { it.active }
    // A null id, or an id with no saved chart on this device, gives the placeholder text.
    fun named(id: String?) =
        id?.let { byId[it]?.name }?.let { "«$it»" } ?: "(карта удалена с телефона)"

    val items = buildList {
        Purchases.live?.let { sub ->
            val open = "подписка на карту ${named(sub.chart)} до ${day(sub.until!!)}"
            add("$open вместе с оставшимися днями" +
                (if (sub.renew) "; продлеваться она больше не будет" else ""))
        }
        Purchases.liveClose?.let { add("близкий человек ${named(it.chart)} — пара с ним закроется") }
        // Subscriptions are left out here; the live one is listed separately above.
        val mapBearing = bought.filter { it.kind != "subscription" }
            .map { p ->
                when (p.kind) {
                    "person" -> "расшифровка ${named(p.chart)}"
                    "pair" -> "пара ${named(p.chart)} + ${named(p.chart2)}"
                    else -> "${cycleName(p.cycle).replaceFirstChar { it.lowercase() }} · ${named(p.chart)}"
                }
            }
        if (mapBearing.isNotEmpty()) {
            val shown = mapBearing.take(4).joinToString("; ")
            // Six entries, for example, show the first four and then " и ещё 2".
            val more = if (mapBearing.size > 4) " и ещё ${mapBearing.size - 4}" else ""
            // Checks every active purchase, subscriptions included, not just the ones listed.
            val files = if (bought.any { it.file != null }) {
                " — ссылки на файлы перестанут открываться, скачанные останутся у вас"
            } else ""
            add("$shown$more$files")
        }
        // Sync.enabled is read only after this load.
        Sync.load()
        if (Sync.enabled) add("карты и папки на сервере — с другим устройством они больше не сверятся")
        if (Purchases.list.isNotEmpty()) add("история покупок в «Моих покупках»")
        add("почта, привязанные Яндекс ID и VK ID и вход на всех устройствах")
    }
    return DeleteLoss(
        items,
        bought.isNotEmpty(),
        bought.any { it.kind == "subscription" && it.price > 0 },
    )
}

// Runs a blocking action on the IO dispatcher, reporting busy state and account errors.
private fun run(
    scope: kotlinx.coroutines.CoroutineScope,
    setBusy: (Boolean) -> Unit,
    block: () -> Unit,
    setError: (String?) -> Unit,
) {
    // Runs before launching, so busy and cleared error show at once. Only AccountError is
    // reported, but finally always clears busy.
    setBusy(true); setError(null)
    scope.launch {
        try {
            withContext(Dispatchers.IO) { block() }
        } catch (e: AccountError) {
            setError(e.message)
        } finally {
            setBusy(false)
        }
    }
}

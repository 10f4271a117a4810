/*
 * Renders the body of one tab on the purchases screen, choosing the content by the tab's label.
 * The three kind tabs filter the shared purchase list by its kind string and draw one row per
 * match, resolving chart ids through byId, or show an empty-state hint when nothing matches; any
 * other label lists every purchase as a receipt. A footer always follows, showing the shared note
 * text and a refresh action that reloads purchases on the IO dispatcher and writes the resulting
 * status message back into note.
 */
package hd.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Body of one Purchases tab: the list for tabs[i] (or an empty-state hint), followed by the footer. */
class PurchasesTabContent(
    private val tabs: List<String>,
    private val byId: Map<String, SavedChart>,
    private val onRestore: (SavedChart) -> Unit,
    private val onSubscribe: () -> Unit,
    private val purchases: List<Purchase>,
    private val charts: List<SavedChart>,
    private val scope: CoroutineScope,
    private val onOpen: (SavedChart) -> Unit,
    private val onPair: (SavedChart, SavedChart) -> Unit,
    private val onCycles: (SavedChart) -> Unit,
    private val note: MutableState<String>,
) {
    /**
     * i must be a valid index into tabs or the lookup throws; the column scrolls so long lists
     * fit.
     */
    @Composable
    operator fun invoke(i: Int) = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Labels are matched exactly, so a tab whose label is not one of the first three falls
        // through to the receipts list.
        when (tabs[i]) {
            "Подписка" -> SubscriptionTab(byId, onRestore, onSubscribe)
            "Люди" -> {
                val people = purchases.filter { it.kind == "person" }
                if (people.isEmpty()) Empty("Пока нет купленных расшифровок", "Расшифровки других людей — файлом PDF, только для подписчиков. Появятся в ближайших обновлениях.")
                else people.forEach { p -> PersonRow(p, byId[p.chart], onOpen, onRestore) }
            }
            "Пары" -> {
                val pairs = purchases.filter { it.kind == "pair" }
                // A missing second chart id, or an id absent from byId, reaches PairRow as null.
                if (pairs.isEmpty()) Empty("Пока нет купленных пар", "Пара с вашим близким человеком входит в подписку. Расшифровки других пар — файлом PDF, появятся в ближайших обновлениях.")
                else pairs.forEach { p -> PairRow(p, byId[p.chart], p.chart2?.let(byId::get), onPair, onRestore) }
            }
            "Циклы" -> {
                val cycles = purchases.filter { it.kind == "cycle" }
                if (cycles.isEmpty()) Empty("Пока нет купленных циклов", "Свои лунные циклы и соляры — в подписке. Циклы других людей — файлом PDF, появятся в ближайших обновлениях.")
                else cycles.forEach { c -> CycleRow(c, byId[c.chart], onCycles, onRestore) }
            }
            else -> if (purchases.isEmpty()) Empty("Чеков пока нет", "Здесь будут все оплаты и покупки по промокодам.")
            else purchases.forEach { p -> ReceiptRow(p, byId) }
        }
        // Reloads purchases off the main thread and shows the outcome in the footer note.
        val refresh = remember<() -> Unit>(scope) {
            { scope.launch { note.value = withContext(Dispatchers.IO) { refreshStatus() } } }
        }
        // Reading note.value here makes the footer recompose when a refresh finishes.
        Footer(note.value, Purchases.me(charts), refresh, onSubscribe)
    }
}

package hd.app.screens

import androidx.compose.runtime.MutableState
import hd.app.data.Purchases
import hd.app.data.SavedChart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Завершение подписки: шлём на сервер, при неудаче показываем ошибку, затем отмечаем DONE. */
suspend fun finishSubscribe(
    chart: SavedChart,
    closeError: MutableState<String?>,
    step: MutableState<SubStep>,
) {
    val err = withContext(Dispatchers.IO) { runCatching { Purchases.chooseClose(chart) }.exceptionOrNull() }
    // A null error clears closeError; a failure still sets DONE, with fallback text when it has no
    // message.
    closeError.value = err?.let { it.message ?: "нет связи с сервером" }
    step.value = SubStep.DONE
}

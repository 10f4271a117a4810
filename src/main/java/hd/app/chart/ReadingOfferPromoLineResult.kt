package hd.app.chart

import androidx.compose.runtime.MutableState
import hd.app.data.Purchase

/** Погашает введённый промокод. Ошибка возвращается внутри Result. */
internal suspend fun readingOfferPromoLineResult(redeem: (String) -> Purchase, codeDelegate: MutableState<String>): Result<Purchase> =
    runCatching { redeem(codeDelegate.value) }

package hd.app.data

/**
 * Plain value holder; equality and copy come from the data class.
 */
data class PayStart(val id: Long, val url: String, val amount: Int) {
    /** Состояние оплаты с сервера: статус и покупка, если она уже есть. */
    fun checkPayment(): Result<Pair<String, Purchase?>> = runCatching { Purchases.payStatus(id) }
}

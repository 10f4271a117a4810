package hd.app.data

/**
 * Собственный чарт владельца и чарт партнёра; берутся из действующих покупок [Purchases].
 */
object MyChart {

    /** id собственного чарта; null — действующей покупки нет. */
    val id: String? get() = Purchases.live?.chart

    /** id чарта партнёра; null — если его нет или это собственный же чарт. */
    val partner: String?
        get() {
            Purchases.live ?: return null
            return Purchases.liveClose?.chart?.takeIf { it != id }
        }

    /** Собственный чарт среди сохранённых; null — если его среди них нет. */
    fun among(charts: List<SavedChart>): SavedChart? =
        id?.let { id -> charts.firstOrNull { it.id == id } }

    /** Партнёр среди сохранённых. */
    fun partnerAmong(charts: List<SavedChart>): SavedChart? =
        partner?.let { id -> charts.firstOrNull { it.id == id } }
}

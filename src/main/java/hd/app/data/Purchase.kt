package hd.app.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

data class Purchase(
    val id: Long,
    val kind: String,
    val chart: String,           // id сохранённой карты
    val moment: Instant,         // UTC
    val offsetMin: Int,          // смещение часового пояса, минуты
    val chart2: String? = null,  // id второй карты — для пары
    val moment2: Instant? = null,
    val offset2Min: Int? = null,
    val cycle: String? = null,
    val until: Instant? = null,
    val renew: Boolean = false,
    val price: Int = 0,
    val promo: String? = null,
    val created: Instant,
    val file: String? = null,
    val fileUntil: Instant? = null,
) {
    /**
     * A null `until` counts as active with no expiry. Otherwise it is re-checked against the
     * current clock on every read.
     */
    val active get() = until?.isAfter(Instant.now()) ?: true

    /**
     * The day is taken in the stored offset, not UTC. For example, 22:00Z with `offsetMin` 180
     * gives 01:00 the next day.
     */
    val birthDay get() = birth(second = false).toLocalDate()
    /**
     * This is null without `moment2`. A missing `offset2Min` falls back to a zero offset.
     */
    val birthDay2 get() = if (moment2 != null) birth(second = true).toLocalDate() else null

    /** Подходит ли покупка к сохранённой карте: тот же id и тот же день. */
    fun fits(c: SavedChart) = chart == c.id && birthDay == c.date

    /** То же — для второй карты пары. */
    fun fits2(c: SavedChart) = chart2 == c.id && birthDay2 == c.date

    /** Момент рождения со смещением часового пояса. */
    fun birth(second: Boolean = false): OffsetDateTime =
        if (second) requireNotNull(moment2).atOffset(ZoneOffset.ofTotalSeconds((offset2Min ?: 0) * 60))
        else moment.atOffset(ZoneOffset.ofTotalSeconds(offsetMin * 60))

    /**
     * Карта, восстановленная из покупки: города в покупке нет, поэтому
     * место записывается как [RESTORED_PLACE] со смещением из момента рождения.
     */
    fun restored(name: String, second: Boolean = false): SavedChart {
        val dt = birth(second)
        // For the second chart, a null `moment2` or `chart2` throws IllegalArgumentException.
        val chart = if (second) requireNotNull(chart2) else chart
        return SavedChart(
            id = chart,
            name = name.trim(),
            date = dt.toLocalDate(),
            time = dt.toLocalTime(),
            city = City(RESTORED_PLACE, "", dt.offset.id),
        )
    }
}

package hd.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * A moment chosen for a chart's birth moment, which may be changed from [changeFrom] on.
 */
data class Close(
    val chart: String,
    val moment: Instant,
    val offsetMin: Int,
    /** The chosen moment. */
    val chosen: Instant,
    /** No change allowed before this moment. */
    val changeFrom: Instant,
) {
    /** The calendar day of [moment] in the stored offset. */
    val birthDay: LocalDate get() = moment.atOffset(ZoneOffset.ofTotalSeconds(offsetMin * 60)).toLocalDate()

    /**
     * True from changeFrom itself on, not only after it. The clock is read on every access.
     */
    val changeable: Boolean get() = !changeFrom.isAfter(Instant.now())

    /** Fits only the chart with the same id and birth date. */
    fun fits(c: SavedChart): Boolean = chart == c.id && birthDay == c.date
}

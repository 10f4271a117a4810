package hd.app.data

import java.time.Duration

/**
 * The terms weather speaks in, chosen by the length of a band: the slow band
 * reads as days, seasons or years; the fast band as hours or days.
 */
enum class WeatherTerm(val id: String) {
    HOURS("hours"),
    DAYS("days"),
    SEASON("season"),
    YEARS("years");

    val long: Boolean
        get() = this == SEASON || this == YEARS

    companion object {
        /** The slow band: under two weeks reads as days, under half a year as a season. */
        fun ofSlow(length: Duration): WeatherTerm = when {
            // Comparisons are strict, so exactly 14 days reads as SEASON and exactly 183 days as
            // YEARS.
            length < Duration.ofDays(14) -> DAYS
            length < Duration.ofDays(183) -> SEASON
            else -> YEARS
        }

        /**
         * Exactly 24 hours already reads as DAYS.
         */
        fun ofFast(length: Duration): WeatherTerm =
            if (length < Duration.ofHours(24)) HOURS else DAYS
    }
}

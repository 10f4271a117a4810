/*
 * Formats dates, times, UTC offsets and signed durations for Russian display. Both formatters use
 * a hand-built table of short month names, not the locale's own month text. They are immutable
 * values that are built once and shared. The utc and shift helpers build labels without using the
 * formatters.
 */
package hd.app.screens

import java.time.Duration
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

/** Shared Russian date/time formatting ("5 янв 1990 12:30"). */
object Formats {
    val ru: Locale = Locale.forLanguageTag("ru")

    /**
     * Index 0 is January. The formatters key these names to month numbers 1..12.
     */
    private val shortMonths = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

    /** Nominative-case month names. */
    val months = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
    )

    /**
     * Day and hour have no padding, the year is exactly four digits and the minute two, so 9:05 on
     * 5 January 1990 gives "5 янв 1990 9:05".
     */
    val dateTime: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendValue(ChronoField.DAY_OF_MONTH).appendLiteral(' ')
        .appendText(ChronoField.MONTH_OF_YEAR, shortMonths.mapIndexed { i, s -> (i + 1).toLong() to s }.toMap()).appendLiteral(' ')
        .appendValue(ChronoField.YEAR, 4).appendLiteral(' ')
        .appendValue(ChronoField.HOUR_OF_DAY).appendLiteral(':')
        .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .toFormatter(ru)

    /**
     * Same layout without the time, so it also fits values that hold only a date.
     */
    val date: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendValue(ChronoField.DAY_OF_MONTH).appendLiteral(' ')
        .appendText(ChronoField.MONTH_OF_YEAR, shortMonths.mapIndexed { i, s -> (i + 1).toLong() to s }.toMap()).appendLiteral(' ')
        .appendValue(ChronoField.YEAR, 4)
        .toFormatter(ru)

    /** "UTC+03:00" from a zone offset ("Z" → "UTC+00:00"). */
    fun utc(offset: ZoneOffset): String =
        "UTC" + if (offset.totalSeconds == 0) "+00:00" else offset.id

    /** "+5 ч 30 мин" from a duration. */
    fun shift(d: Duration): String {
        // Works on the absolute value and adds the sign back later. Leftover seconds are dropped.
        val minutes = d.abs().toMinutes()
        val hours = minutes / 60
        val rest = minutes % 60
        // A zero duration counts as positive and gets "+".
        val sign = if (d.isNegative) "\u2212" else "+"
        val h = if (hours >= 1) "$hours ч " else ""
        // Minutes show when they are nonzero or the total is under an hour. 0 gives "+0 мин", 90
        // gives "+1 ч 30 мин", and 120 shows hours only.
        val m = if (rest != 0L || minutes < 60L) "$rest мин" else ""
        return sign + h + m
    }
}

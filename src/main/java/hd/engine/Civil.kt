/*
 * Converts Gregorian dates and times to day and second counts from 1970-01-01 with plain integer
 * arithmetic, and gives month lengths.
 */
package hd.engine

/**
 * Календарная арифметика без java.time: часы, минуты и секунды складываются явно.
 */
object Civil {

    fun epochSecond(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int = 0): Long =
        epochDay(year, month, day) * 86400L + hour * 3600L + minute * 60L + second

    /** Дней от 1970-01-01 по григорианскому календарю. */
    fun epochDay(year: Int, month: Int, day: Int): Long {
        val y = (if (month <= 2) year - 1 else year).toLong()
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        // Counts days from March 1 so that February falls last; for example, month 3 gives 0 and
        // month 1 gives (10*153+2)/5 = 306.
        val doy = ((month + 9) % 12 * 153 + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    fun daysIn(year: Int, month: Int): Int = when (month) {
        4, 6, 9, 11 -> 30
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        else -> 31
    }
}

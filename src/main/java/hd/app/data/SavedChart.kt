package hd.app.data

import hd.engine.BirthMoment
import hd.engine.BirthTime
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID

/**
 * Сохранённый чарт: данные рождения, имя, папка, сводка и владелец.
 */
data class SavedChart(
    /** Стабильный id чарта. */
    val id: String,
    /** Пользовательское имя. */
    val name: String,
    val date: LocalDate,
    val time: LocalTime,
    val city: City,
    /** Папка; null — без папки. */
    val folder: String? = null,
    val summary: ChartSummary? = null,
    /** Владелец; null — без владельца. */
    val owner: Long? = null,
) {
    /** Точка рождения → [BirthMoment] с зоной города. */
    val moment: BirthMoment
        get() = BirthTime.resolve(city.zone, LocalDateTime.of(date, time))

    /**
     * Ids are random UUID strings, never derived from chart data. Since data-class equality
     * includes id, two charts with identical birth data stay unequal.
     */
    companion object {
        /** Новый стабильный id для создаваемого чарта. */
        fun newId(): String = UUID.randomUUID().toString()
    }
}

package hd.engine

/**
 * Момент времени со смещением пояса.
 *
 * @property epochSecond секунды от эпохи
 * @property offsetSeconds смещение пояса в секундах
 * @property resolution как было разрешено местное время
 * @property alternatives другие возможные моменты, по умолчанию пусто
 */
data class ZoneMoment(
    val epochSecond: Long,
    val offsetSeconds: Int,
    val resolution: TimeResolution,
    val alternatives: List<ZoneMoment> = emptyList(),
)
